/*
 * Circle region given by a center coordinate and a radius; a point is inside when its haversine
 * distance from the center is no more than the radius.
 */
package geo.shape;

import app.poi.GeoPoint2;

import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;

public final class Circle implements Region2 {
    public Coordinate center;
    public Double radius;

    @Override // geo.shape.Region2
    public final boolean contains(Coordinate coordinate) {
        Coordinate coordinate2 = this.center;
        // The tested coordinate must be a GeoPoint2, or the cast throws ClassCastException; Y is
        // passed as latitude and X as longitude for both points.
        GeoPoint2 geoPoint2 = (GeoPoint2) coordinate;
        return GeoUtils.haversineDistance(geoPoint2.getY(), geoPoint2.getX(), coordinate2.getY(), coordinate2.getX()) <= this.radius.doubleValue();
    }

    public Circle(Double d, Double d2, Double d3) {
        Point2 point2 = new Point2(d, d2);
        this.center = point2;
        this.radius = d3;
    }

    public Circle(Coordinate coordinate, Double d) {
        this.center = coordinate;
        this.radius = d;
    }

    @Override // java.lang.Object
    public final String toString() {
        return new StringBuilder("Circle(") + "c=" + this.center.toString() + ", r=" + this.radius + ")";
    }
}
