package nav.route;

import android.location.Location;

import app.player.NavigationEngine;
import events2.IdleResult;

/**
 * Last handler: the end of the route is reached. The route controller is told once; later fixes
 * only keep the POIs around the walker up to date.
 */
public final class Notifier extends BaseNavigator {
    public boolean finished;

    public Notifier(NavigationEngine navigationEngine) {
        super(navigationEngine);
    }

    @Override // nav.route.NavigationTracker, nav.route.BaseNavigator, nav.route.NavigationListener
    public final void onLocationChanged(Location location) {
        super.onLocationChanged(location);
        if (!finished) {
            finished = true;
            publish(new IdleResult());
        }
    }
}
