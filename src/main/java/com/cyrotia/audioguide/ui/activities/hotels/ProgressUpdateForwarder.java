/*
 * Adapts a GraphHopper progress callback to MapDownloadTask by publishing each reported value,
 * narrowed from long to int, through publishUpdate.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.graphhopper.util.ProgressListener;

public final class ProgressUpdateForwarder implements ProgressListener {
    public final MapDownloadTask owner;

    @Override
    public final void update(long progress) {
        MapDownloadTask.publishUpdate(owner, new Integer[]{(int) progress});
    }

    public ProgressUpdateForwarder(MapDownloadTask owner) {
        this.owner = owner;
    }

}
