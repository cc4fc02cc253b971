/*
 * Labelled item that also exposes route waypoints, their locations, and distance and duration both
 * as integers (meters, minutes) and as display text.
 */
package app.poi;

import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.Waypoint;

import java.util.List;
import java.util.Locale;

public interface RouteItem extends LabelledItem {
    List<Waypoint> getWaypoints();

    LatLng[] getWaypointLocations();

    String getDistanceText(Locale locale);

    String getDurationText();

    int getDistanceMeters2();

    int getDurationMinutes();
}
