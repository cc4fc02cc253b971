/*
 * Metric holding one object fixed at construction, such as a connection pool.
 */
package app.httpmetrics;

import metrics.Metric;

public final class ConnectionGauge implements Metric {
    public final Object value;

    public ConnectionGauge(Object obj) {
        this.value = obj;
    }
}
