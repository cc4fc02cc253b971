package routing;

import events2.Event3;
import nav.route.PositionTracker;

/**
 * Raised when the walker's route state changed direction; carries the state.
 */
public final class RouteStateEvent implements Event3 {
    public final PositionTracker state;

    public RouteStateEvent(PositionTracker state) {
        this.state = state;
    }
}
