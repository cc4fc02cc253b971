package metrics;

/**
 * Told about each metric added to a registry.
 */
public interface MetricRegistryListener {
    void onGaugeAdded(String name, Gauge<?> gauge);

    void onCounterAdded(String name, Counter counter);

    void onHistogramAdded(String name, Histogram histogram);

    void onMeterAdded(String name, LevelLogger meter);

    void onTimerAdded(String name, Timer timer);
}
