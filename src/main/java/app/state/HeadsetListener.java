/*
 * Callback for headset connection changes, which AppState forwards to each registered listener.
 */
package app.state;

public interface HeadsetListener {
    void onHeadsetPlugged();
    void onHeadsetUnplugged();
}
