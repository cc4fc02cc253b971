/*
 * Axis-aligned rectangle between a min and a max corner that tests whether a coordinate lies
 * inside it. The test includes all four edges and allows for x values that differ by a full
 * 360-degree turn.
 */
package geo.shape;

public final class BoundingBox2 implements Region2 {
    public Coordinate max;
    public Coordinate min;

    public BoundingBox2(Coordinate coordinate, Coordinate coordinate2) {
        this.min = coordinate;
        this.max = coordinate2;
    }

    @Override // geo.shape.Region2
    public final boolean contains(Coordinate coordinate) {
        double x = coordinate.getX();
        // Shifts x by one full turn when it lies 360 or more beyond either corner, and only one
        // shift is applied. For min.x 170, max.x 190 and x -175, max.x minus x is 365, so x
        // becomes 185 and falls inside.
        if (coordinate.getX() - this.min.getX() >= 360.0d) {
            x = coordinate.getX() - 360.0d;
        } else if (this.max.getX() - coordinate.getX() >= 360.0d) {
            x = coordinate.getX() + 360.0d;
        }
        return x >= this.min.getX() && x <= this.max.getX() && coordinate.getY() >= this.min.getY() && coordinate.getY() <= this.max.getY();
    }

    @Override // java.lang.Object
    public final String toString() {
        StringBuilder f = new StringBuilder("minX: ");
        f.append(this.min.getX());
        f.append(" minY: ");
        f.append(this.min.getY());
        f.append(" maxX: ");
        f.append(this.max.getX());
        f.append(" maxY: ");
        f.append(this.max.getY());
        return f.toString();
    }
}
