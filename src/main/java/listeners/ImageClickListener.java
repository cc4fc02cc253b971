package listeners;

import app.tts.PlaybackListener;

/**
 * Speech callbacks with empty bodies, so a listener overrides only what it needs (e.g.
 * app.tts.PlaybackQueue.QueueListener: onSpeak and onSpeakQueued).
 */
public abstract class ImageClickListener implements PlaybackListener {

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onSpeak(String message) {
    }

    @Override
    public void onSpeakQueued(String message) {
    }
}
