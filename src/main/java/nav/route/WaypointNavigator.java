/*
 * Handles arrival at a waypoint by publishing a WaypointResult. At the edge of the list it hands
 * control to the notifier. Otherwise it moves to the next waypoint and starts that waypoint's leg
 * at its first step.
 */
package nav.route;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.Waypoint;

import app.player.NavigationEngine;

import events2.DirectionsStepResult;
import events2.WaypointResult;

public final class WaypointNavigator extends BaseNavigator {
    public WaypointNavigator(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        int waypointIndex = getWaypointIndex(getState().direction);
        // An index equal to the size or to -1 means there is no further waypoint in this
        // direction; with 3 waypoints and the current one at index 2 going forward, the index is
        // 3.
        if (waypointIndex == getWaypoints().size() || waypointIndex == -1) {
            publish(new WaypointResult(getState().waypoint, ((NavigationEngine) this.session).poiRegistry.createQuery()));
            // The location is then forwarded to the session within this call.
            setListener(((NavigationEngine) this.session).notifier);
            ((NavigationEngine) this.session).onLocationChanged(location);
            return;
        }
        getState().waypoint.toString();
        // The result is published for the waypoint just reached, before the state moves on to the
        // next one.
        publish(new WaypointResult(getState().waypoint, ((NavigationEngine) this.session).poiRegistry.createQuery()));
        Waypoint selectWaypoint = selectWaypoint(getState().direction);
        // Switches to the waypoint's forward or reverse stop when it has one; otherwise the
        // earlier stop's leg is kept.
        if (getState().isForward()) {
            if (selectWaypoint.getRouteStop() != null) {
                getState().routeStop = selectWaypoint.getRouteStop();
            }
        } else if (selectWaypoint.getRouteStopReverse() != null) {
            getState().routeStop = selectWaypoint.getRouteStopReverse();
        }
        // The leg starts at its first step, and the first segment is set and the step published
        // before the detector handover.
        getState().setStep(getSteps2()[0]);
        updateStepPoints(getCurrentStep());
        publish(new DirectionsStepResult(getCurrentStep()));
        setListener(isForward() ? ((NavigationEngine) this.session).stopDetector : ((NavigationEngine) this.session).finishDetector);
    }
}
