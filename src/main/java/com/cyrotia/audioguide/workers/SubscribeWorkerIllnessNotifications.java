/*
 * Background job that sends one subscription request with the user id from hotel preferences as
 * the owner id. Unlike the other subscribe workers, it sets no device code, takes no lock and
 * records nothing in preferences, so every run sends the request again. A missing holder or body,
 * or any response code, gives failure.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;

public class SubscribeWorkerIllnessNotifications extends Worker {

    public SubscribeWorkerIllnessNotifications(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // The stored token is sent without a check for null or empty.
        String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");

        FirebaseRequest request = new FirebaseRequest();
        request.setDeviceToken(currentToken);
        request.setDeviceOS("Android");
        // The owner id is the raw user id, without the "user_" prefix that the user-message worker
        // adds.
        request.setOwnerId(HotelInfoPreferences.getUserId());
        request.setLanguage(AppPreferences.instance.getCurrentLanguage());

        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/subscribe", request, Object.class);
        if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
            //here is a failure
            return Result.failure();
        }

        return Result.success();
    }
}
