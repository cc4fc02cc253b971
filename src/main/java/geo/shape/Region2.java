package geo.shape;

/**
 * An area that can tell whether a coordinate lies inside it.
 */
public interface Region2 {
    boolean contains(Coordinate coordinate);
}
