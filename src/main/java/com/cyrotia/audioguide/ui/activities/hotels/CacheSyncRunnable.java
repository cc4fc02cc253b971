/*
 * Polls on a dedicated HandlerThread every five seconds and, while the owning activity is
 * refreshing, updates the partner's service modes. Outside alter mode it fetches context values
 * over HTTP and turns them into a "key:value" string joined by "@@". It saves that string in the
 * "partnersInAlterMode" preference map under the partner id plus "_cv". In alter mode it instead
 * waits for the shared contextValuesUpdated flag. Either path reads the saved string back through
 * readAlterModes, clears isRefreshing, rebuilds the activity's service items and posts a UI task,
 * with preference access serialised on preferencesLock.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.HandlerThread;

import callbacks.ActivityUiTask;
import app.callbacks.DeferredUiTask;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.DispatchRunnable;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import app.state.AppState;
import logging.Logger2;
import app.settings.AppPreferences;
import tasks.ActivityUpdateRunnable;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public final class CacheSyncRunnable implements Runnable {
    public final HotelInfoServicesActivity activity;
    public final HandlerThread thread;
    /**
     * When false this runnable fetches the values itself; when true it only acts once
     * contextValuesUpdated becomes true.
     */
    public final boolean alterMode;

    @Override
    public final void run() {
        try {
            // Polls every five seconds while this thread is still the latest sync thread.
            while (!activity.wasStopped
                    && thread.getName().contains(AppData.getInstance().getLastThreadName_1())) {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException ignored) {
                }
                // Keeps polling but does nothing until a refresh is requested; the finally block
                // below is not reached on this path, so the flag is not reset here.
                if (!activity.isRefreshing) {
                    continue;
                }
                try {
                    if (!alterMode) {
                        if (!AppState.isConnectionUsable()) {
                            // With no usable connection the fetch is skipped and a UI task is
                            // posted instead; the next poll tries again.
                            activity.activeInstance.runOnUiThread(new DeferredUiTask(activity, 5));
                        } else {
                            fetchContextValues();
                        }
                    } else if (!FirebaseService.contextValuesUpdated) {
                        // While no update has arrived, alter mode only reacts to a missing
                        // connection.
                        if (!AppState.isConnectionUsable()) {
                            activity.activeInstance.runOnUiThread(new DispatchRunnable(activity, 4));
                        }
                    } else {
                        // The modes come from preferences, not memory, so this path uses whatever
                        // was last stored under the partner key.
                        HashMap<String, Boolean> modes = readAlterModes();
                        // Cleared before rebuilding so later polls idle until a new refresh is
                        // requested.
                        activity.isRefreshing = false;
                        activity.buildServiceItems(modes);
                        activity.activeInstance.runOnUiThread(new ActivityUpdateRunnable(activity, 5));
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                } finally {
                    // Reset after every attempt, failed ones included, so each update is consumed
                    // once.
                    FirebaseService.contextValuesUpdated = false;
                }
            }
        } catch (Exception e) {
            Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
        } finally {
            // Ends the HandlerThread however the loop exits: activity stopped, a newer sync thread
            // took over, or an exception escaped.
            thread.quit();
        }
    }

    /**
     * A null response, a non-200 code or an empty body returns quietly and leaves stored values
     * untouched, so the next poll simply retries.
     */
    private void fetchContextValues() {
        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        ResponseData data = HttpRequestHelper.sendGetRequestInOwnThread("https://api.example/rest/partner/contextvalues/"
                + AppPreferences.instance.getPartnerId());
        if (data == null || data.getCode() != 200) {
            return;
        }
        Map<?, ?> body = data.getBody();
        if (body == null || body.isEmpty()) {
            return;
        }
        // The TreeMap orders entries by key so equal content always joins to the same string; e.g.
        // {b=false, a=true} becomes "a:true@@b:false".
        TreeMap<Object, Object> sortedValues = new TreeMap<Object, Object>(body);
        boolean changed;
        synchronized (FirebaseService.preferencesLock) {
            Map<String, String> stored = AppPreferences.instance.getStringMap("partnersInAlterMode");
            // Values are stored as key:value pairs joined by "@@".
            StringBuilder builder = new StringBuilder();
            for (Map.Entry<Object, Object> entry : sortedValues.entrySet()) {
                // Entries with a null key or value are left out of the joined string.
                if (entry.getKey() != null && entry.getValue() != null) {
                    String value = entry.getValue().toString();
                    if (!builder.toString().isEmpty()) {
                        builder.append("@@");
                    }
                    builder.append((String) entry.getKey());
                    builder.append(":");
                    builder.append(value);
                }
            }
            String joined = builder.toString();
            // With null normalised to empty, an empty joined string counts as unchanged and
            // nothing is written.
            if (activity.extraValue == null) {
                activity.extraValue = "";
            }
            // Only a changed string triggers a preference write and a rebuild of the service
            // items.
            if (!joined.equals(activity.extraValue)) {
                String key = AppPreferences.instance.getPartnerId() + "_cv";
                stored.put(key, joined);
                AppPreferences.instance.putStringMap(stored, "partnersInAlterMode");
                activity.extraValue = joined;
                changed = true;
            } else {
                changed = false;
            }
        }
        if (!changed) {
            return;
        }
        // The rebuild runs after the lock is released; readAlterModes takes the lock again to read
        // the string just stored.
        HashMap<String, Boolean> modes = readAlterModes();
        activity.isRefreshing = false;
        activity.buildServiceItems(modes);
        activity.activeInstance.runOnUiThread(new ActivityUiTask(activity, 2));
    }

    private static HashMap<String, Boolean> readAlterModes() {
        HashMap<String, Boolean> modes = new HashMap<>();
        synchronized (FirebaseService.preferencesLock) {
            Map<String, String> stored = AppPreferences.instance.getStringMap("partnersInAlterMode");
            String key = AppPreferences.instance.getPartnerId() + "_cv";
            String values = stored.get(key);
            if (values != null && !values.isEmpty()) {
                try {
                    for (String pair : values.split("@@")) {
                        if (!pair.isEmpty()) {
                            String[] parts = pair.split(":");
                            if (parts.length == 2) {
                                boolean enabled = parts[1].equals("true");
                                modes.put(parts[0], enabled);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error("HotelInfoServicesActivity", "Exception!!!", e);
                }
            }
        }
        return modes;
    }

    public CacheSyncRunnable(HotelInfoServicesActivity activity, HandlerThread thread, boolean alterMode) {
        this.activity = activity;
        this.thread = thread;
        this.alterMode = alterMode;
    }

}
