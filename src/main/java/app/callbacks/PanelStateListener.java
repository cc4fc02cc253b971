/*
 * Lets callers ask whether a panel is expanded and collapse it.
 */
package app.callbacks;

public interface PanelStateListener {
	boolean isExpanded();
	void collapse();
}
