package metrics;

/**
 * The filter that lets every metric through.
 */
public final class DefaultMetricFilter implements MetricFilter {
    public static final DefaultMetricFilter INSTANCE = new DefaultMetricFilter();

    @Override
    public boolean matches(String name, Metric metric) {
        return true;
    }
}
