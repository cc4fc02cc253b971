/*
 * Runnable that, when run, marks the services activity as backgrounded.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class ServicesReadyRunnable implements Runnable {
    public final HotelInfoServicesActivity activity;

    public ServicesReadyRunnable(HotelInfoServicesActivity hotelInfoServicesActivity) {
        this.activity = hotelInfoServicesActivity;
    }

    public final void run() {
        // Only sets the flag, so whatever reads isBackgrounded sees the change the next time it
        // checks.
        this.activity.isBackgrounded = true;
    }
}
