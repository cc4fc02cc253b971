/*
 * Stand-in for GraphHopper's com.graphhopper.util.ProgressListener, which GraphHopper 8.0 no longer
 * has (its Downloader takes a LongConsumer). It is a LongConsumer, so a listener can be passed to
 * Downloader.downloadAndUnzip and receives each progress value through update.
 */
package com.graphhopper.util;

import java.util.function.LongConsumer;

public interface ProgressListener extends LongConsumer {
    void update(long value);

    @Override
    default void accept(long value) {
        update(value);
    }
}
