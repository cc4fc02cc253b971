/*
 * When PlaybackController reports an empty queue, clears the controller's autoPlay flag unless the
 * route is in its FINISH_REACHED state.
 */
package app.player;

import player.PlaybackController;

public final class PlaybackStateListener implements PlaybackController.Callback {

    public final PlayerController controller;

    public PlaybackStateListener(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onQueueFinished() {
        if (RouteController.getInstance().state!=RouteController.RouteState.FINISH_REACHED) {
            if (controller.autoPlay) {
                controller.autoPlay = false;
            }
        }
    }
}
