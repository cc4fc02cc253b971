package metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts events as they are recorded, and the time of the first one, for a mean rate.
 */
public final class LevelLogger implements Metric {
    private final AtomicLong count = new AtomicLong();
    private final long startTime = System.nanoTime();

    public void record() {
        count.incrementAndGet();
    }

    public long getCount() {
        return count.get();
    }

    /**
     * Events per second since this meter was created.
     */
    public double getMeanRate() {
        long elapsed = System.nanoTime() - startTime;
        return elapsed <= 0 ? 0.0 : count.get() * 1e9 / elapsed;
    }
}
