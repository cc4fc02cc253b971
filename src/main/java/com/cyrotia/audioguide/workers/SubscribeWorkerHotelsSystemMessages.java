/*
 * Background job that subscribes the device to system messages of each partner hotel, taken from
 * the keys of the partnersData map, that is not yet recorded in the subscribed map. It runs under
 * the FirebaseService class lock and shares that map with the single-hotel worker. Each success
 * adds the hotel to the map, and the map is saved once after the loop. The job returns failure if
 * any request failed.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;

import java.util.Map;

public class SubscribeWorkerHotelsSystemMessages extends Worker {

    public SubscribeWorkerHotelsSystemMessages(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (FirebaseService.class) {
            Map<String, String> partners = AppPreferences.instance.getJsonMap("partnersData");
            // With no partners nothing is read or sent, and the job ends as success.
            if (partners.isEmpty()) {
                return Result.success();
            }

            String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");
            // The token and device id are read once and reused for every request in the loop.
            String deviceCode = AppState.getDeviceId();

            Map<String, String> hotels = AppPreferences.instance.getJsonMap("partnersSubscribedOnSystemMessages");

            boolean actionsHappened = false;
            boolean hasFailure = false;

            for (String hotelId : partners.keySet()) {
                // Hotels already marked as subscribed are skipped, so a run after a partial
                // failure only resends the failed ones.
                if (hotels.containsKey(hotelId)) {
                    continue;
                }

                FirebaseRequest request = new FirebaseRequest();
                request.setDeviceToken(currentToken);
                request.setDeviceCode(deviceCode);
                request.setDeviceOS("Android");
                request.setLanguage(AppPreferences.instance.getCurrentLanguage());
                // The "sm_" prefix matches the owner id the single-hotel system-message worker
                // sends.
                request.setOwnerId("sm_" + hotelId);

                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/subscribe", request, Object.class);
                if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
                    hasFailure = true;
                    // A failed hotel stays out of the map, and the loop goes on with the other
                    // hotels.
                    continue;
                }

                hotels.put(hotelId, "subscribed");
                actionsHappened = true;
            }

            // Successes are saved even when some requests failed, so they are not sent again on
            // the next run.
            if (actionsHappened) {
                AppPreferences.instance.putJsonMap(hotels, "partnersSubscribedOnSystemMessages");
            }
            if (hasFailure) {
                return Result.failure();
            }
        }

        return Result.success();
    }
}
