/*
 * Adapts a latitude/longitude pair to the Coordinate interface, reporting longitude as X and
 * latitude as Y.
 */
package app.poi;

import android.location.Location;

import com.cyrotia.mtg.model.mobile.LatLng;

import geo.shape.Coordinate;

public class GeoPoint2 implements Coordinate {
    public LatLng latLng;

    public GeoPoint2(Location original) {
        latLng = new LatLng(original.getLatitude(), original.getLongitude());
    }

    /**
     * Stores the given LatLng reference itself rather than a copy.
     */
    public GeoPoint2(LatLng original) {
        latLng = original;
    }

    @Override
    public final Double getX() {
        return latLng.getLng();
    }

    @Override
    public final Double getY() {
        return latLng.getLat();
    }

    @Override
    public String toString() {
        return latLng.toString();
    }
}
