package geo.shape;

import app.poi.GeoPoint2;

import com.cyrotia.audioguide.ui.activities.hotels.GeoUtils;

public final class Circle implements Region2 {
    public Coordinate c;
    public Double r;

    @Override // geo.shape.Region2
    public final boolean contains(Coordinate coordinate) {
        Coordinate coordinate2 = this.c;
        GeoPoint2 geoPoint2 = (GeoPoint2) coordinate;
        return GeoUtils.haversineDistance(geoPoint2.getY(), geoPoint2.getX(), coordinate2.getY(), coordinate2.getX()) <= this.r.doubleValue();
    }

    /**
     * Arguments are x, y, radius; callers pass longitude as x and latitude as y.
     */
    public Circle(Double d, Double d2, Double d3) {
        Point2 point2 = new Point2(d, d2);
        this.c = point2;
        this.r = d3;
    }

    public Circle(Coordinate coordinate, Double d) {
        this.c = coordinate;
        this.r = d;
    }

    @Override // java.lang.Object
    public final String toString() {
        return android.support.v4.media.b_2.f("Circle(") + "c=" + this.c.toString() + ", r=" + this.r + ")";
    }
}
