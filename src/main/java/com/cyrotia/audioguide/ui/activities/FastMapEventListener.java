/*
 * Caching-finished listener that holds the map activity it was built for and declares no methods
 * of its own.
 */
package com.cyrotia.audioguide.ui.activities;

import app.ui.support.CachingFinishedListener;

public final class FastMapEventListener implements CachingFinishedListener {
    public final FastMapActivity activity;

    public FastMapEventListener(FastMapActivity activity) {
        this.activity = activity;
    }
}
