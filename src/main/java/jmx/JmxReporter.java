/*
 * Exposes the metrics of a LoggerFactory2 registry over JMX. The constructor attaches a Listener
 * to the registry, and each metric-added callback builds an ObjectName through the name factory
 * and registers a bean for it on the MBean server. The Listener records every registration in a
 * map from requested name to actual name, and close uses that map to unregister all beans after
 * detaching the listener. Builder supplies defaults: seconds for rates, milliseconds for
 * durations, the metrics domain and the platform MBean server. Durations carries the units and
 * per-metric overrides to the meter and timer beans.
 */
package jmx;

import java.io.Closeable;
import java.lang.management.ManagementFactory;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.JMException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import metrics.Counter;
import metrics.DefaultMetricFilter;
import metrics.FilterState;
import metrics.Gauge;
import metrics.Histogram;
import metrics.LevelLogger;
import metrics.LoggerFactory2;
import metrics.MetricFilter;
import metrics.MetricRegistryListener;
import metrics.Timer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A reporter which listens for new metrics and exposes them as namespaced MBeans.
 */
public final class JmxReporter implements Closeable {
    /**
     * Holds the default rate and duration units plus per-metric-name overrides, which are looked
     * up with getOrDefault when meters and timers are registered.
     */
    public static final class Durations {
        public final TimeUnit rateUnit;
        public final TimeUnit durationUnit;
        /**
         * Keyed by metric name; a name absent from the map gets rateUnit.
         */
        public final Map<String, TimeUnit> rateOverrides;
        public final Map<String, TimeUnit> durationOverrides;

        public Durations(TimeUnit rateUnit,
                          TimeUnit durationUnit,
                          Map<String, TimeUnit> rateOverrides,
                          Map<String, TimeUnit> durationOverrides) {
            this.rateUnit = rateUnit;
            this.durationUnit = durationUnit;
            this.rateOverrides = rateOverrides;
            this.durationOverrides = durationOverrides;
        }
    }

    /**
     * Registers each added metric as an MBean and unregisters them all on close.
     */
    public static final class Listener implements MetricRegistryListener {
        public final MBeanServer mBeanServer;
        public final String domain;
        public final MetricFilter filter;
        public final Durations durations;
        /**
         * Maps each requested name to the name the server actually registered, which can differ. A
         * ConcurrentHashMap tolerates updates while its keys are being iterated.
         */
        public final ConcurrentHashMap<ObjectName, ObjectName> registered;
        public final ObjectNameFactory objectNameFactory;

        public Listener(MBeanServer mBeanServer, String domain,
                        MetricFilter filter, Durations durations,
                        ObjectNameFactory objectNameFactory) {
            this.mBeanServer = mBeanServer;
            this.domain = domain;
            this.filter = filter;
            this.durations = durations;
            this.registered = new ConcurrentHashMap<>();
            this.objectNameFactory = objectNameFactory;
        }

        /**
         * The type string becomes the type key of the object name. A bean already registered under
         * that name is logged only at debug level and other JMX failures as warnings, so a failed
         * registration never propagates to the registry.
         */
        @Override
        public final void onCounterAdded(String name, Counter counter) {
            try {
                int filterState = FilterState.state;
                final ObjectName objectName = createObjectName("counters", name);
                registerMBean(new CounterMBean(objectName), objectName);
            } catch (InstanceAlreadyExistsException e) {
                LOGGER.debug("Unable to register counter", e);
            } catch (JMException e) {
                LOGGER.warn("Unable to register counter", e);
            }
        }

        /**
         * Same flow under type gauges; the bean keeps a reference to the gauge.
         */
        @Override
        public final void onGaugeAdded(String name, Gauge<?> gauge) {
            try {
                int filterState = FilterState.state;
                final ObjectName objectName = createObjectName("gauges", name);
                registerMBean(new GaugeMBean(gauge, objectName), objectName);
            } catch (InstanceAlreadyExistsException e) {
                LOGGER.debug("Unable to register gauge", e);
            } catch (JMException e) {
                LOGGER.warn("Unable to register gauge", e);
            }
        }

        /**
         * Same flow under type histograms.
         */
        @Override
        public final void onHistogramAdded(String name, Histogram histogram) {
            try {
                int filterState = FilterState.state;
                final ObjectName objectName = createObjectName("histograms", name);
                registerMBean(new HistogramMBean(), objectName);
            } catch (InstanceAlreadyExistsException e) {
                LOGGER.debug("Unable to register histogram", e);
            } catch (JMException e) {
                LOGGER.warn("Unable to register histogram", e);
            }
        }

        /**
         * The rate unit is the override stored for this name if there is one, otherwise the
         * default rateUnit; with no override and the builder's SECONDS default, the bean's label
         * becomes events/second.
         */
        @Override
        public final void onMeterAdded(String name, LevelLogger meter) {
            try {
                int filterState = FilterState.state;
                final ObjectName objectName = createObjectName("meters", name);
                registerMBean(new MeterMBean(objectName,
                                             durations.rateOverrides.getOrDefault(name, durations.rateUnit)
                                             ), objectName);
            } catch (InstanceAlreadyExistsException e) {
                LOGGER.debug("Unable to register meter", e);
            } catch (JMException e) {
                LOGGER.warn("Unable to register meter", e);
            }
        }

        /**
         * Timers take both a rate unit and a duration unit, each resolved for this name by the
         * same override-or-default rule.
         */
        @Override
        public final void onTimerAdded(String name, Timer timer) {
            try {
                int filterState = FilterState.state;
                final ObjectName objectName = createObjectName("timers", name);
                registerMBean(new TimerMBean(timer,objectName,
                                             durations.rateOverrides.getOrDefault(name, durations.rateUnit),
                                             durations.durationOverrides.getOrDefault(name, durations.durationUnit)
                                             ), objectName);
            } catch (InstanceAlreadyExistsException e) {
                LOGGER.debug("Unable to register timer", e);
            } catch (JMException e) {
                LOGGER.warn("Unable to register timer", e);
            }
        }

        /**
         * Iterates the live key view while unregisterMBean removes entries, which
         * ConcurrentHashMap iterators tolerate. Missing beans are logged at debug level and other
         * failures as warnings, and the final clear drops anything left.
         */
        public final void unregisterAll() {
            for (ObjectName name : registered.keySet()) {
                try {
                    unregisterMBean(name);
                } catch (InstanceNotFoundException e) {
                    LOGGER.debug("Unable to unregister metric", e);
                } catch (MBeanRegistrationException e) {
                    LOGGER.warn("Unable to unregister metric", e);
                }
            }
            registered.clear();
        }

        /**
         * Casts the factory, so it must be a DefaultObjectNameFactory; any other ObjectNameFactory
         * implementation throws ClassCastException here.
         */
        public final ObjectName createObjectName(String type, String name) {
            return ((DefaultObjectNameFactory) objectNameFactory).createObjectName(type, domain, name);
        }

        /**
         * The server may register under a name other than the one requested, so the name from the
         * returned instance is stored; a null instance falls back to the requested name.
         */
        public final void registerMBean(Object mBean, ObjectName objectName)
                throws InstanceAlreadyExistsException, JMException {
            final ObjectInstance objectInstance = mBeanServer.registerMBean(mBean, objectName);
            if (objectInstance != null) {
                registered.put(objectName, objectInstance.getObjectName());
            } else {
                registered.put(objectName, objectName);
            }
        }

        /**
         * Looks up the actual registered name by the requested one; if nothing was recorded, it
         * tries the requested name directly, which throws InstanceNotFoundException when no such
         * bean exists.
         */
        public final void unregisterMBean(ObjectName originalObjectName) throws InstanceNotFoundException, MBeanRegistrationException {
            ObjectName storedObjectName = registered.remove(originalObjectName);
            if (storedObjectName != null) {
                mBeanServer.unregisterMBean(storedObjectName);
            } else {
                mBeanServer.unregisterMBean(originalObjectName);
            }
        }
    }


    /**
     * Collects settings in public mutable fields, which callers may set before build; the
     * constructor fills the defaults.
     */
    public static final class Builder {
        public final LoggerFactory2 registry;
        public MBeanServer mBeanServer;
        public TimeUnit rateUnit;
        public TimeUnit durationUnit;
        public String domain;
        public DefaultObjectNameFactory objectNameFactory;
        public Map<String, TimeUnit> rateOverrides;
        public Map<String, TimeUnit> durationOverrides;
        /**
         * Passed to the reporter as its metric filter.
         */
        public DefaultMetricFilter clock = DefaultMetricFilter.INSTANCE;

        public Builder(LoggerFactory2 registry) {
            this.registry = registry;
            this.rateUnit = TimeUnit.SECONDS;
            this.durationUnit = TimeUnit.MILLISECONDS;
            this.domain = "metrics";
            this.objectNameFactory = new DefaultObjectNameFactory();
            this.rateOverrides = Collections.emptyMap();
            this.durationOverrides = Collections.emptyMap();
        }

        /**
         * The returned reporter is already listening, because the JmxReporter constructor attaches
         * its listener to the registry.
         */
        public final JmxReporter build() {
            final Durations durations = new Durations(rateUnit,
                                                      durationUnit,
                                                      this.durationOverrides,
                                                      this.rateOverrides);

            // Falls back to the platform MBean server and stores it in the builder, so later
            // builds reuse the same server.
            if (mBeanServer == null) {
                mBeanServer = ManagementFactory.getPlatformMBeanServer();
            }
            return new JmxReporter(mBeanServer, domain, registry, clock, durations, objectNameFactory);
        }
    }


    /**
     * DefaultObjectNameFactory also logs under this class.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(JmxReporter.class);


    public final LoggerFactory2 registry;
    public final Listener listener;

    /**
     * Beans are registered for the metrics the registry announces to this listener after the call.
     */
    public JmxReporter(MBeanServer mBeanServer, String domain,
                       LoggerFactory2 registry,
                       MetricFilter filter, Durations durations,
                       ObjectNameFactory objectNameFactory) {
        this.registry = registry;
        this.listener = new Listener(mBeanServer, domain, filter, durations, objectNameFactory);
        registry.addListener(listener);
    }


    /**
     * Detaches the listener first so the registry no longer notifies it, then unregisters every
     * recorded bean.
     */
    @Override
    public final void close() {
        registry.listeners.remove(listener);
        listener.unregisterAll();
    }


    /**
     * Management interface of the metric beans; the MXBean name suffix makes them compliant for
     * registration.
     */
    public interface MetricMXBean {}

    // Base class of the beans registered for the metrics
    public abstract static class MetricMBean implements MetricMXBean {}

    /**
     * Bean for meters, built with a rate label derived from the unit.
     */
    public static class MeterMBean extends MetricMBean {
        public static final String eventType = "events";

        public MeterMBean(ObjectName objectName, TimeUnit rateUnit) {
            rateUnit.toSeconds(1L);
            calculateRateUnit(rateUnit).intern();
        }

        /**
         * Lowercases the unit name, drops its last letter and prefixes events/. SECONDS gives
         * events/second and MILLISECONDS gives events/millisecond; this relies on every TimeUnit
         * name ending in a plural s.
         */
        private String calculateRateUnit(TimeUnit unit) {
            final String s = unit.toString().toLowerCase(Locale.US);
            return (eventType + '/' + s.substring(0, s.length() - 1));
        }
    }

    /**
     * Meter bean that also takes a duration unit.
     */
    public static final class TimerMBean extends MeterMBean {

        public TimerMBean(Timer metric, ObjectName objectName, TimeUnit rateUnit, TimeUnit durationUnit) {
            super(objectName, rateUnit);
            final String durationUnitString = durationUnit.toString().toLowerCase(Locale.US);
            // MILLISECONDS, for example, lowercases to milliseconds and gives a factor of
            // 1,000,000 nanoseconds per unit.
            long durationFactor = durationUnit.toNanos(1L);
        }


    }

    /**
     * Bean with no fields, registered for each histogram.
     */
    public static final class HistogramMBean extends MetricMBean {
    }

    public static final class CounterMBean extends MetricMBean {

        public CounterMBean(ObjectName objectName) {

        }
    }

    /**
     * Keeps the gauge it was registered for.
     */
    public static final class GaugeMBean extends MetricMBean {
        public final Gauge<?> gauge;

        public GaugeMBean(Gauge<?> gauge, ObjectName objectName) {
            this.gauge = gauge;
        }
    }
}
