package geo.shape;

/**
 * A point in the plane: x is the longitude and y the latitude for geographic points.
 */
public interface Coordinate {
    Double getX();

    Double getY();
}
