/*
 * Background job that sends an unsubscribe request whose owner id is the stored user id, used as
 * is with no prefix. It sends the push token and the OS name, and reports success without looking
 * at the response.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerIllnessNotifications extends Worker {

    public UnsubscribeWorkerIllnessNotifications(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public final Result doWork() {

        FirebaseRequest firebaseRequest = new FirebaseRequest();
        firebaseRequest.setDeviceToken(AppPreferences.instance.getStringPreference("current_firebase_token"));
        firebaseRequest.setDeviceOS("Android");
        // Unlike the user-message job, this passes the user id unprefixed and does not check it
        // for null before building the request.
        firebaseRequest.setOwnerId(HotelInfoPreferences.getUserId());
        HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/unsubscribe", firebaseRequest, String.class);
        // Success is returned whatever the HTTP call produced.
        return Result.success();
    }

}
