/*
 * Runnable that redraws the listener's activity by passing the activity's own pois field back into
 * its showPois method.
 */
package com.cyrotia.audioguide.ui.activities;

public final class FastMapRefreshTask implements Runnable {
    public final FastMapEventListener listener;


    public FastMapRefreshTask(FastMapEventListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        this.listener.activity.showPois(this.listener.activity.pois);
    }
}
