/*
 * Background job that subscribes the device to system messages of the current hotel, using "sm_"
 * plus the hotel id as the owner id. It runs under the FirebaseService class lock. A JSON map in
 * preferences keyed by hotel id records which hotels are already subscribed. Those hotels are
 * skipped, and a hotel is added with the value "subscribed" only after a successful response.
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

public class SubscribeWorkerHotelSystemMessages extends Worker {

    public SubscribeWorkerHotelSystemMessages(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (FirebaseService.class) {
            String chiefOwnerId = AppPreferences.instance.getHotelId();
            if (chiefOwnerId == null) {
                return Result.success();
            }

            Map<String, String> chiefs = AppPreferences.instance.getJsonMap("partnersSubscribedOnSystemMessages");
            // The lookup and the later put use the same hotel id key, the one the multi-hotel
            // worker also uses.
            if (chiefs.containsKey(AppPreferences.instance.getHotelId())) {
                return Result.success();
            }

            String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");

            FirebaseRequest request = new FirebaseRequest();
            request.setDeviceToken(currentToken);
            request.setDeviceOS("Android");
            request.setDeviceCode(AppState.getDeviceId());
            request.setOwnerId("sm_" + AppPreferences.instance.getHotelId());
            request.setLanguage(AppPreferences.instance.getCurrentLanguage());

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            // Object is the response type because only the presence of a body is checked.
            ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/subscribe", request, Object.class);
            // On failure the map is not written, so a later run sends the request again.
            if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
                //here is a failure
                return Result.failure();
            }

            // The whole map read under the lock is written back, which keeps entries added by the
            // multi-hotel worker.
            chiefs.put(AppPreferences.instance.getHotelId(), "subscribed");
            AppPreferences.instance.putJsonMap(chiefs, "partnersSubscribedOnSystemMessages");
        }

        return Result.success();
    }
}
