/*
 * Decides whether a map marker is accepted, given the user's location.
 */
package app.callbacks;

import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.mtg.model.mobile.LatLng;

public interface MarkerFilter {
    boolean accept(LatLng userLocation, Marker marker);
}
