/*
 * Turns each DirectionChangedResult into a spoken notice by looking up the localized
 * directionChanged string through the controller's Context. It then adds that string to the shared
 * PlayerQueue as a QueueItem.
 */
package app.player;

import com.cyrotia.audioguide.london.R;

import events.Callback;
import events.DirectionChangedResult;
import events.RouteEvent;
import player.PlayerQueue;
import player.QueueItem;

public final class DirectionChangedHandler implements Callback {

    public final PlayerController controller;

    public DirectionChangedHandler(PlayerController controller) {
        this.controller = controller;
    }

    @Override
    public final void onEvent(RouteEvent event) {
        DirectionChangedResult event2 = (DirectionChangedResult) event;
        // The text depends on the controller's Context, so the controller must have one before
        // this event arrives.
        String enabled = PlayerController.getLocalizedString(controller, R.string.directionChanged);

        QueueItem directionChanged = new QueueItem(enabled);
        PlayerQueue.getInstance().enqueue(directionChanged);
    }

}
