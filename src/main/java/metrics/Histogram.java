/*
 * Keeps a running count, sum, minimum and maximum under the object's lock, storing no samples, so
 * only these summaries exist.
 */
package metrics;

/**
 * Count, minimum, maximum and mean of recorded values.
 */
public class Histogram implements Metric {
    private long count;
    private long min = Long.MAX_VALUE;
    private long max = Long.MIN_VALUE;
    private long sum;

    public synchronized void update(long value) {
        count++;
        sum += value;
        min = Math.min(min, value);
        max = Math.max(max, value);
    }

    public synchronized long getCount() {
        return count;
    }

    public synchronized long getMin() {
        // With nothing recorded, min still holds Long.MAX_VALUE, so 0 is returned instead; getMax
        // and getMean do likewise.
        return count == 0 ? 0 : min;
    }

    public synchronized long getMax() {
        return count == 0 ? 0 : max;
    }

    public synchronized double getMean() {
        return count == 0 ? 0.0 : (double) sum / count;
    }
}
