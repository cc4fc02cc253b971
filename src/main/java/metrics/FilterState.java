package metrics;

/**
 * State read by listeners before they handle a new metric.
 */
public final class FilterState {
    public static int state;
}
