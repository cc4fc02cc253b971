package filter;

/**
 * A test that keeps or drops one item, e.g. spatial.RadiusFilter keeps points inside a circle.
 */
public interface Filter {
    boolean isWithinRadius(Object item);
}
