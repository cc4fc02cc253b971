package metrics;

/**
 * Durations (in nanoseconds) of timed calls.
 */
public class Timer extends Histogram {
}
