/*
 * Background job that unsubscribes this device from the user's personal message channel, whose
 * owner id is the user id with the prefix "user_". When no user id is stored, nothing is sent.
 * Success is reported whatever the server returns.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.settings.AppPreferences;
import app.state.AppState;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerUserMessages extends Worker {

    public UnsubscribeWorkerUserMessages(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public final Result doWork() {

        // With no user id there is no channel to leave, so the job finishes without a request.
        if (HotelInfoPreferences.getUserId() == null) {
            return Result.success();
        }

        FirebaseRequest firebaseRequest = new FirebaseRequest();
        firebaseRequest.setDeviceToken(AppPreferences.instance.getStringPreference("current_firebase_token"));
        firebaseRequest.setDeviceCode(AppState.getDeviceId());
        firebaseRequest.setDeviceOS("Android");
        // For user id "7" the owner id sent is "user_7".
        firebaseRequest.setOwnerId("user_"+HotelInfoPreferences.getUserId());

        HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/unsubscribe", firebaseRequest, String.class);

        return Result.success();

    }

}
