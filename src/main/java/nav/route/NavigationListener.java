/*
 * Contract for a location listener that also reports its route mode.
 */
package nav.route;

import android.location.Location;

import events2.RouteModeResult;

public interface NavigationListener {
    RouteModeResult.RouteMode getMode();

    void onLocationChanged(Location location);
}
