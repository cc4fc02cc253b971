package app.state;

/**
 * Told by AppState when the app's network state is to be checked again.
 */
public interface NetworkListener {
    void onStateChanged();
}
