package range;

import java.util.NoSuchElementException;

import core.ProgressAsyncTask;

/**
 * Ranges of int indices.
 */
public final class RangeUtils {

    /**
     * The indices from start (inclusive) to end (exclusive); empty when end is not above start.
     */
    public static Iterable<Integer> range(final int start, final int end) {
        return () -> new ProgressAsyncTask() {
            private int next = start;

            @Override
            public boolean hasNext() {
                return next < end;
            }

            @Override
            public int nextIndex() {
                if (next >= end) {
                    throw new NoSuchElementException();
                }
                return next++;
            }
        };
    }
}
