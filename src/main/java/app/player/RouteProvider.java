package app.player;

import android.location.Location;

import java.util.List;

/**
 * Source of the route's points of interest near a location.
 */
public interface RouteProvider {
    List findNearby(Location location, double radius);
}
