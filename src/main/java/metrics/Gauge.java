package metrics;

/**
 * A metric that reads its value when asked.
 */
public interface Gauge<T> extends Metric {
    T getValue();
}
