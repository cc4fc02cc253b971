/*
 * Carries a RouteMode as an Event3: free, route, fast or out_of_route.
 */
package events2;

public final class RouteModeResult implements Event3 {
    public RouteMode mode;

    public RouteModeResult(RouteMode mode2) {
        this.mode = mode2;
    }

    public enum RouteMode {
        free,
        route,
        fast,
        out_of_route
    }
}
