/*
 * Connection pool that, on construction, registers four gauges with the metrics factory, one each
 * for available, leased, max and pending connections. Every gauge wraps this pool and is keyed by
 * the HttpClientConnectionManager class name, the feed name and its label.
 */
package app.httpmetrics;

import java.util.concurrent.TimeUnit;

import metrics.LoggerFactory2;

import org.apache.http.config.Registry;
import org.apache.http.conn.DnsResolver;
import org.apache.http.conn.HttpClientConnectionManager;
import org.apache.http.conn.HttpClientConnectionOperator;
import org.apache.http.impl.conn.DefaultHttpClientConnectionOperator;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public final class MetricsConnectionManager extends PoolingHttpClientConnectionManager {
    @Deprecated
    public MetricsConnectionManager(LoggerFactory2 loggerFactory2, HttpClientConnectionOperator httpClientConnectionOperator, long j, TimeUnit timeUnit) {
        // The null connection factory leaves the library default; j and timeUnit set each pooled
        // connection's time to live.
        super(httpClientConnectionOperator, null, j, timeUnit);
        // Registration follows super, so each gauge receives a fully built pool.
        loggerFactory2.registerGauge(LoggerFactory2.metricKey(HttpClientConnectionManager.class.getName(), new String[]{"gtfs-realtime-feed-loader", "available-connections"}), new ConnectionGauge(this));
        loggerFactory2.registerGauge(LoggerFactory2.metricKey(HttpClientConnectionManager.class.getName(), new String[]{"gtfs-realtime-feed-loader", "leased-connections"}), new ConnectionGauge(this));
        loggerFactory2.registerGauge(LoggerFactory2.metricKey(HttpClientConnectionManager.class.getName(), new String[]{"gtfs-realtime-feed-loader", "max-connections"}), new ConnectionGauge(this));
        loggerFactory2.registerGauge(LoggerFactory2.metricKey(HttpClientConnectionManager.class.getName(), new String[]{"gtfs-realtime-feed-loader", "pending-connections"}), new ConnectionGauge(this));
    }

    @Deprecated
    public MetricsConnectionManager(LoggerFactory2 loggerFactory2, Registry registry, DnsResolver dnsResolver, long j, TimeUnit timeUnit) {
        // The null port resolver leaves the library default; registry supplies socket factories by
        // scheme name.
        this(loggerFactory2, new DefaultHttpClientConnectionOperator(registry, null, dnsResolver), j, timeUnit);
    }
}
