/*
 * Tests whether a coordinate lies within a circle by great-circle distance, reading y as latitude
 * and x as longitude.
 */
package spatial;

import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;

import conditions.Condition;

import filter.Filter;

import geo.shape.Circle;
import geo.shape.Coordinate;

public final class RadiusFilter implements Filter, Condition {
    public final Circle circle;

    public RadiusFilter(Circle circle) {
        this.circle = circle;
    }

    @Override // filter.Filter
    public final boolean isWithinRadius(Object item) {
        // A non-Coordinate item throws ClassCastException, and points exactly on the edge pass.
        Coordinate position = (Coordinate) item;
        return GeoUtils.haversineDistance(position.getY().doubleValue(), position.getX().doubleValue(), this.circle.center.getY().doubleValue(), this.circle.center.getX().doubleValue()) <= this.circle.radius;
    }
}
