/*
 * Ties the intensity of journal and location tracking to the lifetime of a started Service. On
 * create it resets the UserDb tracker and, for a logged-in user, replaces any JournalScheduler
 * timer with one that runs a new JournalTask after 5 s and then every 3 s; on destroy it cancels
 * that timer. Location updates are restarted both times, with 5000 ms once AppState is
 * initialized, otherwise 10000 ms on create and 60000 ms on destroy.
 */
package com.cyrotia.audioguide.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.location.LocationTracker;
import app.state.AppState;

import com.cyrotia.audioguide.data.couch.UserDb;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;

import tasks.JournalScheduler;
import tasks.JournalTask;

import java.util.Timer;

public class JournalTracker extends Service {

    /**
     * Returning null means clients cannot bind; the service runs only when started.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        UserDb.resetTracker();

        if (!HotelInfoPreferences.getLogin().isEmpty()) {
            JournalScheduler scheduler = JournalScheduler.getInstance();
            Timer oldTimer = scheduler.timer;
            // The old timer is cancelled first so two timers never run journal tasks side by side.
            if (oldTimer != null) {
                oldTimer.cancel();
                scheduler.timer = null;
            }
            scheduler.timer = new Timer();
            JournalTask task = scheduler.task = new JournalTask();
            scheduler.timer.schedule(task, 5000L, 3000L);
        }

        LocationTracker.instance.restartLocationUpdates(AppState.instance.initialized ? 5000L : 10000L);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (!HotelInfoPreferences.getLogin().isEmpty()) {
            JournalScheduler scheduler = JournalScheduler.getInstance();
            Timer oldTimer = scheduler.timer;
            if (oldTimer != null) {
                oldTimer.cancel();
                scheduler.timer = null;
            }
        }

        LocationTracker.instance.restartLocationUpdates(AppState.instance.initialized ? 5000L : 60000L);
    }
}
