/*
 * Background job that subscribes this device to push notifications for the current hotel. It runs
 * under the FirebaseService class lock, which the other subscription workers also take, so their
 * read-modify-write steps on preferences do not interleave. On success the hotel moves from the
 * pending owner set to the enabled set. On failure preferences are left unchanged and WorkManager
 * receives failure.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;

public class SubscribeWorker extends Worker {

    public SubscribeWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (FirebaseService.class) {
            String chiefOwnerId = AppPreferences.instance.getHotelId();
            // With no hotel id there is nothing to subscribe, and the job ends as success without
            // a request.
            if (chiefOwnerId == null) {
                return Result.success();
            }

            String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");

            FirebaseRequest request = new FirebaseRequest();
            request.setDeviceToken(currentToken);
            request.setDeviceCode(AppState.getDeviceId());
            request.setDeviceOS("Android");
            request.setOwnerId(chiefOwnerId);
            // The hotel language is sent here, while most other subscribe workers send the current
            // app language.
            request.setLanguage(AppPreferences.instance.getHotelLanguage());

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/subscribe", request, ResponseData.class);
            // A missing holder or body, or any response code, counts as failure.
            if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
                //here is a failure
                return Result.failure();
            }

            // The owner is added to the enabled set before it is removed from the pending set.
            AppPreferences.instance.addEnPushOwner(chiefOwnerId);
            AppPreferences.instance.removeMustBePushOwner(chiefOwnerId);
            return Result.success();
        }

    }
}
