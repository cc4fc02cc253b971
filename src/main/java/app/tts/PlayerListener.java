package app.tts;

import app.audio.PlaybackEvent;

/**
 * Told by a BasePlayer about each change of its state.
 */
public interface PlayerListener {
    void onStateChanged(PlaybackEvent event, State state);

    enum State {
        Preparing, Prepared, Playing, Paused, Seeking, Complete, Error
    }
}
