/*
 * Pauses a playing POI track when a FlagResult arrives with its flag set; the cast means any other
 * event type throws ClassCastException.
 */
package app.player;

import events.Callback;
import events2.FlagResult;
import events.RouteEvent;

public final class AutoPauseHandler implements Callback {

    public final PlayerController playerController;

    public AutoPauseHandler(PlayerController playerController) {
        this.playerController = playerController;
    }

    @Override
    public final void onEvent(RouteEvent event) {
        FlagResult event2 = (FlagResult) event;
        if (this.playerController.hasPlayer()) {
            // All three conditions must hold, and a missing player is ruled out first so
            // getPlayer() cannot return null here.
            if (playerController.isPoiTrack(playerController.getCurrentTrack()) && event2.flag
                    && playerController.getPlayer().isPlaying()) {
                playerController.getPlayer().pause();
            }
        }
    }

}
