/*
 * Callback for screen on and off changes, which AppState forwards to each registered listener.
 */
package app.state;

public interface ScreenListener {
    void onScreenOn();
    void onScreenOff();
}
