package tracking;

import app.player.RouteController;
import events2.Event3;

/**
 * Base of the location handlers: events they raise go to the listeners of the route controller.
 */
public abstract class LocationTrackerBase {
    public void publish(Event3 event) {
        RouteController.getInstance().dispatchEvent(event);
    }
}
