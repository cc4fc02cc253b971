/*
 * After the base POI update, hands control to the stop detector when moving forward or to the
 * finish detector in reverse, then publishes the current route state.
 */
package nav.route;

import android.location.Location;

import app.player.NavigationEngine;

import routing.RouteStateEvent;

public final class RerouteNavigator extends BaseNavigator {
    public RerouteNavigator(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        setListener(isForward() ? ((NavigationEngine) this.session).stopDetector : ((NavigationEngine) this.session).finishDetector);
        publish(new RouteStateEvent(((NavigationEngine) this.session).positionTracker));
    }
}
