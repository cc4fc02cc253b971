/*
 * Keeps metrics in a concurrent map by name and creates them lazily by type through getOrAdd,
 * which builds an instance reflectively and keeps whichever one wins putIfAbsent. Each metric
 * actually stored is announced to every listener, and a listener added later is replayed the
 * metrics already present. Log and print names are plain lists with no checks.
 */
package metrics;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Registry of named metrics and of names for logs and printed output. Names are dotted paths built
 * with metricKey.
 */
public final class LoggerFactory2 {
    /**
     * Gauges and created metrics share this one map, so a name holds exactly one metric whatever
     * its type.
     */
    public final ConcurrentHashMap<String, Metric> metrics = new ConcurrentHashMap<>();
    /**
     * Copy-on-write lets notifyAdded iterate without locking while listeners are being added.
     */
    public final List<MetricRegistryListener> listeners = new CopyOnWriteArrayList<>();
    public final List<String> logNames = new CopyOnWriteArrayList<>();
    public final List<String> printNames = new CopyOnWriteArrayList<>();

    /**
     * Joins the name and the parts with '.', skipping null and empty parts: ("a", null, "b") gives
     * "a.b".
     */
    public static String metricKey(String name, String... names) {
        StringBuilder sb = new StringBuilder();
        append(sb, name);
        if (names != null) {
            for (String part : names) {
                append(sb, part);
            }
        }
        return sb.toString();
    }

    /**
     * childName and composeName are aliases of metricKey; for example, composeName("a", "", "b")
     * also gives "a.b".
     */
    public static String childName(String name, String... names) {
        return metricKey(name, names);
    }

    public static String composeName(String name, String... names) {
        return metricKey(name, names);
    }

    private static void append(StringBuilder sb, String part) {
        // Skipping null and empty parts avoids leading or doubled dots: (null, "x") gives "x", not
        // ".x".
        if (part != null && !part.isEmpty()) {
            if (sb.length() > 0) {
                sb.append('.');
            }
            sb.append(part);
        }
    }

    /**
     * The meter of that name, created on first use.
     */
    public LevelLogger obtain(String name) {
        return getOrAdd(name, LevelLogger.class);
    }

    public Counter failureCounter(String name) {
        return getOrAdd(name, Counter.class);
    }

    /**
     * Starts timing a request on the timer of that name.
     */
    public RequestTimer startTimer(String name) {
        // Each call returns a new RequestTimer stamped with the current time, while the Timer
        // behind it is shared by name.
        return new RequestTimer(getOrAdd(name, Timer.class));
    }

    /**
     * Registers a gauge; a second gauge under the same name is refused.
     */
    public <T extends Metric> T registerGauge(String name, T gauge) {
        // putIfAbsent makes the check and the insert one atomic step; a refused gauge is never
        // announced to listeners.
        if (metrics.putIfAbsent(name, gauge) != null) {
            throw new IllegalArgumentException("A metric named " + name + " already exists");
        }
        notifyAdded(name, gauge);
        return gauge;
    }

    /**
     * Duplicates are kept; registerLog and registerPrint append without checking.
     */
    public void registerLog(String name) {
        logNames.add(name);
    }

    public void registerPrint(String name) {
        printNames.add(name);
    }

    /**
     * Adds a listener and tells it about the metrics already registered.
     */
    public void addListener(MetricRegistryListener listener) {
        // The listener is added before the replay, so a metric stored concurrently still reaches
        // it through notifyAdded.
        listeners.add(listener);
        for (Map.Entry<String, Metric> entry : metrics.entrySet()) {
            notify(listener, entry.getKey(), entry.getValue());
        }
    }

    private <T extends Metric> T getOrAdd(String name, Class<T> type) {
        Metric metric = metrics.get(name);
        if (metric == null) {
            T created;
            try {
                // This needs an accessible no-argument constructor, which Counter, Timer and
                // LevelLogger have implicitly.
                created = type.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // If another thread stored a metric in the meantime, putIfAbsent returns it, the new
            // instance is dropped, and the type check below runs on the winner.
            metric = metrics.putIfAbsent(name, created);
            if (metric == null) {
                notifyAdded(name, created);
                return created;
            }
        }
        // For example, obtain("x") after failureCounter("x") finds a Counter rather than a
        // LevelLogger and throws.
        if (!type.isInstance(metric)) {
            throw new IllegalArgumentException(name + " is already used for a different type of metric");
        }
        return type.cast(metric);
    }

    private void notifyAdded(String name, Metric metric) {
        for (MetricRegistryListener listener : listeners) {
            notify(listener, name, metric);
        }
    }

    private static void notify(MetricRegistryListener listener, String name, Metric metric) {
        // Timer is tested before Histogram because a Timer is a Histogram and would otherwise be
        // reported as one.
        if (metric instanceof Gauge) {
            listener.onGaugeAdded(name, (Gauge<?>) metric);
        } else if (metric instanceof Counter) {
            listener.onCounterAdded(name, (Counter) metric);
        } else if (metric instanceof Timer) {
            listener.onTimerAdded(name, (Timer) metric);
        } else if (metric instanceof Histogram) {
            listener.onHistogramAdded(name, (Histogram) metric);
        } else if (metric instanceof LevelLogger) {
            listener.onMeterAdded(name, (LevelLogger) metric);
        }
    }
}
