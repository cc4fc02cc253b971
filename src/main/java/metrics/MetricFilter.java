package metrics;

/**
 * Chooses which metrics a reporter exposes.
 */
public interface MetricFilter {
    boolean matches(String name, Metric metric);
}
