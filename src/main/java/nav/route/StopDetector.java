package nav.route;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.player.NavigationEngine;

/**
 * Follows the walker forward along the current step. Walking back flips the direction and hands
 * over to the reroute handler; near the step's end the turn detector announces the next step;
 * leaving a segment moves to the next one, and leaving the step's last segment hands over to the
 * step navigator.
 */
public final class StopDetector extends BaseNavigator {
    public StopDetector(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        NavigationEngine engine = (NavigationEngine) this.session;
        RouteState state = getState();
        boolean onSegment = isWithinSegment(state.segmentStart, state.segmentEnd);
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
            DirectionsStep step = getCurrentStep();
            if (engine.turnDetector.announcedStep != step
                    && isWithinRadius(step.getEndLocation().getLat(), step.getEndLocation().getLng(), engine.turnNotificationDistance)) {
                setListener(engine.turnDetector);
                engine.onLocationChanged(location);
            }
            return;
        }
        if (!checkArrival()) {
            return;
        }
        // The next segment of the step, if the fix lies on it; otherwise the step is done.
        DirectionsStep step = getCurrentStep();
        LatLng[] path = step.getPath();
        LatLng end = state.segmentEnd;
        if (path != null && !end.equals(step.getEndLocation())) {
            for (int i = 1; i < path.length - 1; i++) {
                if (path[i].equals(end)) {
                    LatLng next = i + 1 == path.length - 1 ? step.getEndLocation() : path[i + 1];
                    if (snapToSegment(end, next)) {
                        return;
                    }
                    break;
                }
            }
        }
        setListener(engine.segmentTracker);
        engine.onLocationChanged(location);
    }
}
