/*
 * Timer job that refreshes HotelInfoHotelAndCityEnterActivity's data on each run.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import java.util.TimerTask;

public final class ScheduledRefreshTask extends TimerTask {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public ScheduledRefreshTask(HotelInfoHotelAndCityEnterActivity hotelInfoHotelAndCityEnterActivity) {
        this.activity = hotelInfoHotelAndCityEnterActivity;
    }

    @Override // java.util.TimerTask, java.lang.Runnable
    public final void run() {
        synchronized (this) {
            // A TimerTask runs on the timer's own thread, so onDataUpdated is posted to the UI
            // thread. The lock covers only the posting, not the update itself.
            this.activity.runOnUiThread(new Runnable() {
                @Override // java.lang.Runnable
                public final void run() {
                    HotelInfoHotelAndCityEnterActivity activity = ScheduledRefreshTask.this.activity;
                    boolean active = HotelInfoHotelAndCityEnterActivity.isActive;
                    activity.onDataUpdated();
                }
            });
        }
    }
}
