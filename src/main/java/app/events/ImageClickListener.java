package app.events;

import app.tts.AudioPlayer;
import events2.Event3;

/**
 * Event that AudioPlayer dispatches through RouteController once a playthrough has completed;
 * it carries the player that finished.
 */
public final class ImageClickListener implements Event3 {
    public final AudioPlayer player;

    public ImageClickListener(AudioPlayer player) {
        this.player = player;
    }
}
