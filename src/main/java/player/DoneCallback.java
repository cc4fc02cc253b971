/*
 * Utterance listener that ends a spoken queue entry: onDone posts PlaybackController.onPlaybackEnd
 * to the controller's handler, so it runs on that handler's thread rather than the caller's.
 */
package player;

import speech.UtteranceDoneListener;

public final class DoneCallback extends UtteranceDoneListener {
    public final PlaybackController controller;

    @Override
    public void onDone(String utteranceId) {
        controller.handler.post(new Runnable() {
            @Override
            public void run() {
                controller.onPlaybackEnd();
            }
        });
    }

    public DoneCallback(PlaybackController controller) {
        this.controller = controller;
    }
}
