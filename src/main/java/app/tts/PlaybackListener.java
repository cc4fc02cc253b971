/*
 * Declares start and stop callbacks and two that receive a message string.
 */
package app.tts;

public interface PlaybackListener {
    void onStart();

    void onStop();

    void onSpeak(String message);

    void onSpeakQueued(String message);
}
