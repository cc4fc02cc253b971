/*
 * Callback contract for reporting one changed float value to a listener.
 */
package app.ui.support;

public interface FloatCallback {
    public void onValueChanged(float value);
}
