/*
 * After the base POI update, moves to the next waypoint in the current direction, publishes an
 * event and makes the route monitor the active listener.
 */
package nav.route;

import android.location.Location;

import app.player.NavigationEngine;

import events2.Event2;

public final class SegmentNavigator extends BaseNavigator {
    public SegmentNavigator(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        advanceToWaypoint(isForward() ? RouteState.Direction.Forward : RouteState.Direction.Reverse);
        RouteState state = ((NavigationEngine) this.session).positionTracker;
        publish(new Event2());
        // The same location is then passed to the session's own onLocationChanged within this
        // call, after the listener switch.
        setListener(((NavigationEngine) this.session).routeMonitor);
        ((NavigationEngine) this.session).onLocationChanged(location);
    }
}
