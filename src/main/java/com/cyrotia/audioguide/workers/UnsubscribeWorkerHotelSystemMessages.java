/*
 * Background job that unsubscribes this device from the hotel's system-message channel, whose
 * owner id is the hotel id with the prefix "sm_". When no hotel id is stored, nothing is sent.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.settings.AppPreferences;
import app.state.AppState;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorkerHotelSystemMessages extends Worker {

    public UnsubscribeWorkerHotelSystemMessages(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public final Result doWork() {

        // Without a hotel id there is no channel to leave, so the job ends as a success at once.
        if (AppPreferences.instance.getHotelId() == null) {
            return Result.success();
        }

        FirebaseRequest firebaseRequest = new FirebaseRequest();
        firebaseRequest.setDeviceToken(AppPreferences.instance.getStringPreference("current_firebase_token"));
        firebaseRequest.setDeviceCode(AppState.getDeviceId());
        firebaseRequest.setDeviceOS("Android");
        // For hotel id "42" the owner id sent is "sm_42".
        firebaseRequest.setOwnerId("sm_"+AppPreferences.instance.getHotelId());
        // The response is ignored, so the job reports success whatever the server answers.
        HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/unsubscribe", firebaseRequest, String.class);
        return Result.success();
    }

}
