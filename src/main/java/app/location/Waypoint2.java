/*
 * Wraps one named point as a waypoint, keeping only its latitude and longitude; the name is
 * dropped and toString shows the position.
 */
package app.location;

import app.common.NamedPoint;

import com.cyrotia.mtg.model.mobile.LatLng;

public final class Waypoint2 {

    public LatLng position;

    public Waypoint2(NamedPoint aPoint){
        position = new LatLng(aPoint.lat,aPoint.lon);
    }

    @Override
    public final String toString() {
        return position.toString();
    }
}
