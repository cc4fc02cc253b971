package nav.route;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.RouteStop;
import com.cyrotia.mtg.model.mobile.Waypoint;

import app.player.NavigationEngine;
import events2.DirectionsStepResult;
import events2.RouteModeResult;

/**
 * Finds the walker on the route: the first segment of any step of any waypoint's leg that holds
 * the fix becomes current, travel is taken as forward, and the stop detector takes over. Off the
 * route the walker is looked for again at the next fix.
 */
public final class RouteLocator extends BaseNavigator {
    public RouteLocator(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        NavigationEngine engine = (NavigationEngine) this.session;
        for (Waypoint waypoint : getWaypoints()) {
            RouteStop routeStop = waypoint.getRouteStop();
            if (routeStop == null || routeStop.getLeg() == null || routeStop.getLeg().getSteps() == null) {
                continue;
            }
            for (DirectionsStep step : routeStop.getLeg().getSteps()) {
                if (locateOnStep(step)) {
                    getState().waypoint = waypoint;
                    getState().routeStop = routeStop;
                    getState().direction = RouteState.Direction.Forward;
                    getState().setStep(step);
                    publish(new DirectionsStepResult(step));
                    setListener(engine.stopDetector);
                    return;
                }
            }
        }
        publish(new RouteModeResult(RouteModeResult.RouteMode.out_of_route));
    }

    /**
     * Tries the step's segments from its start to its end; snapToSegment makes the first one
     * holding the fix current.
     */
    public final boolean locateOnStep(DirectionsStep step) {
        LatLng[] path = step.getPath();
        if (path == null || path.length < 2) {
            return snapToSegment(step.getStartLocation(), step.getEndLocation());
        }
        for (int i = 1; i < path.length; i++) {
            LatLng start = i == 1 ? step.getStartLocation() : path[i - 1];
            LatLng end = i == path.length - 1 ? step.getEndLocation() : path[i];
            if (snapToSegment(start, end)) {
                return true;
            }
        }
        return false;
    }
}
