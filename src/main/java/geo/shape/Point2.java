/*
 * Plain coordinate holding boxed x and y values in public fields; the getters return them as
 * stored, so a null field comes back as null.
 */
package geo.shape;

public final class Point2 implements Coordinate {
    public Double x;
    public Double y;

    public Point2(Double d, Double d2) {
        this.x = d;
        this.y = d2;
    }

    @Override // geo.shape.Coordinate
    public final Double getX() {
        return this.x;
    }

    @Override // geo.shape.Coordinate
    public final Double getY() {
        return this.y;
    }

    @Override // java.lang.Object
    public final String toString() {
        return new StringBuilder("Point: ") + "x=" + this.x + " y=" + this.y;
    }
}
