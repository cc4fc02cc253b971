package app.bus;

import app.player.RouteController;

/**
 * The event bus of the map screens: the route controller, which dispatches each event to the
 * listeners registered for its class.
 */
public final class BusController {

    public static RouteController getInstance() {
        return RouteController.getInstance();
    }
}
