package routing;

import app.player.RouteController;
import app.poi.RouteItem;

/**
 * Runs a route the user made himself on the route controller. It starts in the state the controller
 * was in when the route was chosen.
 */
public final class CustomRouteRunner {
    public final RouteController controller;
    public final RouteController.RouteState initialState;
    public RouteItem route;
    public RouteController.RouteState state;

    public CustomRouteRunner(RouteController controller) {
        this.controller = controller;
        this.initialState = controller.state;
    }
}
