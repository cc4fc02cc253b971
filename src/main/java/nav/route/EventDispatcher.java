package nav.route;

import android.location.Location;

import app.player.NavigationEngine;
import app.poi.RouteItem;

/**
 * First handler of a navigation engine: takes the route from the session's data source, then hands
 * the walker over to the route locator.
 */
public final class EventDispatcher extends BaseNavigator {
    public EventDispatcher(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        NavigationEngine engine = (NavigationEngine) this.session;
        if (getState().route == null) {
            // Without a route only the POIs around the walker are followed.
            if (!(engine.dataSource instanceof RouteItem)) {
                return;
            }
            getState().route = (RouteItem) engine.dataSource;
        }
        setListener(engine.routeLocator);
        engine.onLocationChanged(location);
    }
}
