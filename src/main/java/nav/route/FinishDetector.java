package nav.route;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.player.NavigationEngine;

/**
 * Follows the walker going back along the route: the segments of the step are walked from its end
 * to its start. Turning round again hands over to the reroute handler; leaving the step's first
 * segment moves to the previous waypoint through the segment navigator.
 */
public final class FinishDetector extends BaseNavigator {
    public FinishDetector(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        NavigationEngine engine = (NavigationEngine) this.session;
        RouteState state = getState();
        // Going back, progress is measured from the segment's end towards its start.
        boolean onSegment = isWithinSegment(state.segmentEnd, state.segmentStart);
        double progress = getProgress();
        if (onSegment && checkOffRoute(progress)) {
            // Progress is measured the other way from now on.
            resetTargetDistance();
            setListener(engine.routeMonitor);
            engine.onLocationChanged(location);
            return;
        }
        if (onSegment) {
            setTargetDistance(progress);
            return;
        }
        if (!checkArrival()) {
            return;
        }
        DirectionsStep step = getCurrentStep();
        LatLng[] path = step.getPath();
        LatLng start = state.segmentStart;
        if (path != null && !start.equals(step.getStartLocation())) {
            for (int i = path.length - 2; i > 0; i--) {
                if (path[i].equals(start)) {
                    LatLng previous = i - 1 == 0 ? step.getStartLocation() : path[i - 1];
                    if (isWithinSegment(start, previous)) {
                        state.segmentStart = previous;
                        state.segmentEnd = start;
                        setTargetDistance(getProgress());
                        return;
                    }
                    break;
                }
            }
        }
        // The first waypoint reached going back ends the route.
        if (getWaypointIndex(RouteState.Direction.Reverse) < 0) {
            setListener(engine.notifier);
        } else {
            setListener(engine.speedMonitor);
        }
        engine.onLocationChanged(location);
    }
}
