package speech;

import app.tts.PlaybackListener;

/**
 * Speech listener that only wants to know when the last chunk of a text has been spoken.
 */
public abstract class SpeechCallback implements PlaybackListener {

    public abstract void onSpeechDone();

    @Override
    public void onStart() {
    }

    /**
     * TtsHelper calls this once the last chunk is done.
     */
    @Override
    public void onStop() {
        onSpeechDone();
    }

    @Override
    public void onSpeak(String message) {
    }

    @Override
    public void onSpeakQueued(String message) {
    }
}
