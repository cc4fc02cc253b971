/*
 * Builds the on/off map of context values for the current hotel and hands it to the services
 * screen. It first reads a cached string from a stored preference map. When loadRemote is set, it
 * then fetches fresh values over HTTP, and if these give any usable entries they replace the
 * cached map and the cache is rewritten. It then waits briefly for the screen to be ready, builds
 * the service items and posts UI callbacks. The cache read and write both hold
 * FirebaseService.PREFS_LOCK, and both exit paths clear contextValuesLoading and quit the given
 * HandlerThread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.call.webrtc.ActivityActionRunnable;
import callbacks.ActivityErrorRunnable;
import callbacks.ActivityFinishRunnable;
import logging.Logger2;
import app.settings.AppPreferences;
import app.tasks.UiTaskRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class ContextValuesLoader implements Runnable {
    public final HotelInfoServicesActivity servicesActivity;
    /**
     * When false, only the cached values are used and no request is made.
     */
    public final boolean loadRemote;
    /**
     * Quit once loading ends, whether it succeeded or not; the loader never starts it.
     */
    public final HandlerThread thread;

    public ContextValuesLoader(HotelInfoServicesActivity servicesActivity, boolean loadRemote, HandlerThread thread) {
        this.servicesActivity = servicesActivity;
        this.loadRemote = loadRemote;
        this.thread = thread;
    }

    @Override
    public final void run() {
        boolean failed;
        try {
            try {
                // Stays empty when there is no hotel id, the hotel node has no child conditions,
                // or nothing is cached, so buildServiceItems may receive an empty map.
                Map<String, Boolean> values = new HashMap<>();
                // Cached values are stored as "key:value" pairs joined with "@@"
                if (AppPreferences.instance.getHotelId() != null && servicesActivity.hotelNode.isHasChildConditions()) {
                    // The read takes the same lock as the write further down, so it does not
                    // interleave with a read-modify-write of the same preference map.
                    synchronized (FirebaseService.PREFS_LOCK) {
                        Map<String, String> stored = AppPreferences.instance.getStringMap("partnersInAlterMode");
                        String key = AppPreferences.instance.getHotelId() + "_cv";
                        String cached = stored.get(key);
                        if (cached != null && !cached.isEmpty()) {
                            try {
                                for (String pair : cached.split("@@")) {
                                    if (!pair.isEmpty()) {
                                        String[] parts = pair.split(":");
                                        // Pairs that do not split into exactly two parts are
                                        // skipped, for example one whose key or value contains
                                        // ':'.
                                        if (parts.length == 2) {
                                            // Only the exact text "true" enables:
                                            // "wifi:true@@pool:1" gives wifi=true and pool=false.
                                            boolean enabled = parts[1].equals("true");
                                            values.put(parts[0], enabled);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                            }
                        }
                    }
                }
                if (AppPreferences.instance.getHotelId() != null && servicesActivity.hotelNode.isHasChildConditions()
                        && loadRemote) {
                    try {
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        ResponseData data = HttpRequestHelper.sendGetRequestInOwnThread(
                                "https://tours.example/rest/partner/contextvalues/" + AppPreferences.instance.getHotelId());
                        // A null response, a non-200 code or an empty body leaves the cached
                        // values in place.
                        if (data != null && data.getCode() == 200) {
                            Map body = data.getBody();
                            if (body != null && !body.isEmpty()) {
                                // Sorting by key keeps the stored string in the same order on
                                // every fetch, e.g. {b=true, a=false} is stored as
                                // "a:false@@b:true".
                                TreeMap sorted = new TreeMap<>(body);
                                StringBuilder builder = new StringBuilder();
                                Map<String, Boolean> remoteValues = new HashMap<>();
                                String joined = null;
                                try {
                                    for (Map.Entry entry : (Set<Map.Entry>) sorted.entrySet()) {
                                        if (entry.getKey() != null && !((String) entry.getKey()).isEmpty()) {
                                            boolean enabled;
                                            // A null value counts as disabled. It stays in the map
                                            // but is left out of the cached string, so on the next
                                            // cached read it is absent rather than false.
                                            if (entry.getValue() != null) {
                                                String value = entry.getValue().toString();
                                                enabled = value.equals("true");
                                                // The separator goes only between pairs. Keys are
                                                // non-empty, so the builder is empty only before the
                                                // first pair.
                                                if (!builder.toString().isEmpty()) {
                                                    builder.append("@@");
                                                }
                                                builder.append((String) entry.getKey());
                                                builder.append(":");
                                                builder.append(value);
                                            } else {
                                                enabled = false;
                                            }
                                            remoteValues.put((String) entry.getKey(), enabled);
                                        }
                                    }
                                    // Only a non-empty result is published to extraValue and set
                                    // as joined. If the loop throws partway, joined stays null and
                                    // the partial results are dropped.
                                    if (!remoteValues.isEmpty()) {
                                        joined = servicesActivity.extraValue = builder.toString();
                                    }
                                } catch (Exception e) {
                                    Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                                }
                                if (joined != null) {
                                    // Remote values replace the cached ones entirely; the two maps
                                    // are not merged.
                                    values = remoteValues;
                                    try {
                                        // The map is re-read under the lock just before the put,
                                        // so other keys written meanwhile are kept.
                                        synchronized (FirebaseService.PREFS_LOCK) {
                                            Map<String, String> stored = AppPreferences.instance
                                                    .getStringMap("partnersInAlterMode");
                                            String key = AppPreferences.instance.getHotelId() + "_cv";
                                            stored.put(key, joined);
                                            AppPreferences.instance.putStringMap(stored, "partnersInAlterMode");
                                        }
                                    } catch (Exception e) {
                                        Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        // A failed fetch is only logged, and the code goes on with the cached
                        // values.
                        Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                    }
                }
                // Wait at most 8 times 500 ms for the services to be loaded
                int attempts = 0;
                // After about 4 s it goes on even if the screen is still not ready, and an
                // interrupted sleep does not end the wait.
                while (!servicesActivity.ready && ++attempts <= 8) {
                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                        // keep waiting
                    }
                }
                // Runs on this background thread, before the UI task is posted.
                servicesActivity.buildServiceItems(values);
                servicesActivity.activeInstance.runOnUiThread(new UiTaskRunnable(servicesActivity, 10));
                failed = false;
            } catch (Exception e) {
                // Any exception from building or posting sets the screen's loadError and leads to
                // the error callback below instead of the action callback.
                servicesActivity.loadError = true;
                Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                failed = true;
            }
        } catch (Throwable t) {
            // Throwables that are not Exceptions still clear the loading flag, quit the thread and
            // post the finish callback before being rethrown.
            FirebaseService.contextValuesLoading = false;
            thread.quit();
            servicesActivity.activeInstance.runOnUiThread(new ActivityFinishRunnable(servicesActivity, 7));
            throw t;
        }
        // The flag is cleared and the thread quit before either final callback is posted.
        FirebaseService.contextValuesLoading = false;
        thread.quit();
        if (failed) {
            servicesActivity.activeInstance.runOnUiThread(new ActivityErrorRunnable(servicesActivity, 7));
        } else {
            servicesActivity.activeInstance.runOnUiThread(new ActivityActionRunnable(servicesActivity, 6));
        }
    }
}
