/*
 * An up-and-down count held in an AtomicLong, so concurrent increments and decrements are not
 * lost; it starts at zero.
 */
package metrics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A count that goes up and down.
 */
public final class Counter implements Metric {
    private final AtomicLong count = new AtomicLong();

    public void increment() {
        count.incrementAndGet();
    }

    public void decrement() {
        count.decrementAndGet();
    }

    public long getCount() {
        return count.get();
    }
}
