package app.tts;

/**
 * Controls of a player whose playback can be started, paused, resumed and stopped.
 */
public interface Player {
    void play();

    void pause();

    void stop();

    void resume();

    boolean isPlaying();

    boolean isPaused();
}
