/*
 * Polygon region over an array of vertices, with the last vertex joined back to the first.
 * Containment uses even-odd ray counting, and toString lists the vertices through a debug
 * formatter.
 */
package geo.shape;

import app.imageloader.BitmapDecoder;
import app.poi.GeoPoint2;

import java.util.Arrays;

public final class Polygon implements Region2 {
    public Coordinate[] vertices;

    public Polygon(Coordinate[] coordinateArr) {
        this.vertices = coordinateArr;
    }

    @Override // geo.shape.Region2
    public final boolean contains(Coordinate coordinate) {
        int length = this.vertices.length;
        // The tested coordinate must be a GeoPoint2, and the array needs at least one vertex
        // because the walk starts from the last one.
        GeoPoint2 geoPoint2 = (GeoPoint2) coordinate;
        double d = geoPoint2.getX();
        double d2 = geoPoint2.getY();
        int i = length - 1;
        double x = this.vertices[i].getX();
        double y = this.vertices[i].getY();
        boolean z = false;
        int i2 = 0;
        // Even-odd rule: count the edges crossed by a ray from the point
        for (int i3 = 0; i3 < length; i3++) {
            double x2 = this.vertices[i3].getX();
            double y2 = this.vertices[i3].getY();
            edge:
            if (!(Math.abs(y2 - y) < 1.0E-8d)) {
                double minX;
                // Edges that lie entirely at or to the left of the point's x are skipped, so only
                // crossings to the right of the point are counted.
                if (x2 < x) {
                    if (d >= x) {
                        break edge;
                    }
                    minX = x2;
                } else {
                    if (d >= x2) {
                        break edge;
                    }
                    minX = x;
                }
                double dx;
                double dy;
                // The y range includes the lower end and excludes the upper end, so a vertex
                // shared by two edges is counted only once.
                if (y2 < y) {
                    if (d2 < y2 || d2 >= y) {
                        break edge;
                    }
                    if (d < minX) {
                        i2++;
                        break edge;
                    }
                    dx = d - x2;
                    dy = d2 - y2;
                } else {
                    if (d2 < y || d2 >= y2) {
                        break edge;
                    }
                    if (d < minX) {
                        i2++;
                        break edge;
                    }
                    dx = d - x;
                    dy = d2 - y;
                }
                // Counts the edge when the point lies to the left of where the edge crosses the
                // point's y, using the slope measured from the edge's lower end.
                if (dx < (x - x2) * (dy / (y - y2))) {
                    i2++;
                }
            }
            x = x2;
            y = y2;
        }
        // For the square (0,0),(2,0),(2,2),(0,2) and the point (1,1), only the edge from (2,0) to
        // (2,2) counts, through the wholly-right branch. One crossing is odd, so the point is
        // inside.
        if ((i2 & 1) != 0) {
            z = true;
        }
        return z;
    }

    @Override // java.lang.Object
    public final String toString() {
        return BitmapDecoder.toDebugString(Arrays.asList(this.vertices));
    }
}
