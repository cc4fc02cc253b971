/*
 * A listed route. Its duration and distance come from the RouteDocWrapper when the route is one,
 * and otherwise from cached fields that computeTotals fills by summing direction steps along the
 * waypoints. The setters write to the same place the getters read. The text getters format those
 * totals as hours:minutes and as a metre count.
 */
package app.poi;

import com.cyrotia.audioguide.json.RouteDocWrapper;
import com.cyrotia.mtg.model.mobile.DirectionsLeg;
import com.cyrotia.mtg.model.mobile.DirectionsStep;
import com.cyrotia.mtg.model.mobile.Distance;
import com.cyrotia.mtg.model.mobile.Duration;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Route;
import com.cyrotia.mtg.model.mobile.RouteStop;
import com.cyrotia.mtg.model.mobile.Waypoint;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class RouteEntry extends BaseItem implements RouteItem {
    public Route route = null;

    /**
     * -1 means the value is not yet known; the getters then call computeTotals.
     */
    public int cachedDuration = -1;
    public int cachedDistance = -1;

    /**
     * The document's value is a long narrowed with intValue. Other routes use the cache, which is
     * computed on first use and needs a non-null route with waypoints.
     */
    @Override
    public int getDurationMinutes() { // in minutes
        if (route instanceof RouteDocWrapper) {
            return Long.valueOf((((RouteDocWrapper) route).getDurationMin())).intValue();
        }
        if (cachedDuration == -1) {
            computeTotals();
        }
        return cachedDuration;
    }

    @Override
    public int getDistanceMeters2() { // in meters
        if (route instanceof RouteDocWrapper) {
            return Long.valueOf((((RouteDocWrapper) route).getDistanceMeters())).intValue();
        }
        if (cachedDistance == -1) {
            computeTotals();
        }
        return cachedDistance;
    }

    @Override
    public String toString() {
        return name + " [" + itemId + "]";
    }

    /**
     * The image comes from deriveSizes on the route photo, so that photo must be non-null. The
     * totals are left for lazy computation.
     */
    public RouteEntry(Route route, int index) {
        super();
        this.route = route;
        this.itemId = index;
        this.image = new PhotoUrls(route.getPhoto());
        this.name = route.getName();
        this.subtitle = route.getSummary();
    }

    /**
     * The preset totals mean computeTotals is never needed, which matters because the route stays
     * null here.
     */
    public RouteEntry(int index, String name, String summary, PhotoUrls image, int distanceMeters, int durationMinutes) {
        super();
        this.itemId = index;
        this.name = name;
        this.subtitle = summary;
        this.image = image;
        this.cachedDuration = durationMinutes;
        this.cachedDistance = distanceMeters;
    }

    public RouteEntry() {
        super();
    }

    @Override
    public String getDurationText() {
        // Gives hours and minutes, each padded to two digits: 135 minutes gives "02:15".
        String durationText = String.format("%02d:%02d", getDurationMinutes() / 60, getDurationMinutes() % 60);
        return durationText;
    }

    /**
     * Returns null when the route has no waypoint list. getWaypoints, by contrast, returns an
     * empty list only when the route itself is null.
     */
    @Override
    public LatLng[] getWaypointLocations() {
        ArrayList<LatLng> latLngs = new ArrayList<>();
        if (route.getWaypoints() == null) {
            return null;
        }
        route.getWaypoints().size();
        for (Waypoint waypoint : route.getWaypoints()) {
            latLngs.add(waypoint.getLocation());
        }
        return latLngs.toArray(new LatLng[latLngs.size()]);
    }

    @Override
    public String getDistanceText(Locale locale) {
        String distanceText = "";
        // Only the locale's language is checked. The value is always whole metres, so 1500 gives
        // "1500 m" outside Russian.
        if (locale.getLanguage().equals("ru")) {
            distanceText = this.getDistanceMeters2() + " м";
        } else {
            distanceText = this.getDistanceMeters2() + " m";
        }
        return distanceText;
    }

    @Override
    public List<Waypoint> getWaypoints() {
        if (route == null) {
            return new ArrayList<>();
        }
        return route.getWaypoints();
    }

    /**
     * Waypoints without a route stop, leg or steps add nothing. Seconds are summed first and
     * divided once, truncating: steps of 90 s and 45 s give 135 s, stored as 2 minutes.
     */
    public void computeTotals() {
        int totalDuration = 0;
        int totalDistance = 0;
        for (Waypoint waypoint : route.getWaypoints()) {
            // we need to progress along steps
            RouteStop routeStop = waypoint.getRouteStop();
            if (routeStop == null) {
                continue;
            }
            DirectionsLeg leg = routeStop.getLeg();
            if (leg == null) {
                continue;
            }
            DirectionsStep[] steps = leg.getSteps();
            if (steps == null) {
                continue;
            }
            for (int i = 0; i < steps.length; i++) {
                Duration duration = steps[i].getDuration();
                Distance distance = steps[i].getDistance();
                totalDuration += duration.getInSeconds();
                totalDistance += distance.getInMeters();
            }
        }
        // update state
        this.setDurationMinutes(totalDuration / 60);
        this.setDistanceMeters2(totalDistance);
    }

    /**
     * For a document-backed route the value goes into the document and the cache is left
     * untouched.
     */
    public void setDurationMinutes(int durationMinutes) {
        if (route instanceof RouteDocWrapper) {
            Long duration = new Long(durationMinutes);
            ((RouteDocWrapper) route).setDurationMin(duration);
        } else {
            cachedDuration = durationMinutes;
        }
    }

    public void setDistanceMeters2(int distanceMeters) {
        if (route instanceof RouteDocWrapper) {
            Long distance = new Long(distanceMeters);
            ((RouteDocWrapper) route).setDistanceMeters(distance);
        } else {
            cachedDistance = distanceMeters;
        }
    }

}
