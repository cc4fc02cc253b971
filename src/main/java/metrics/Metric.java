package metrics;

/**
 * Anything kept in a LoggerFactory2 registry under a name.
 */
public interface Metric {
}
