/*
 * Background job that removes this device's push token from the notifications unsubscribe
 * endpoint. It first looks for an owner id left pending under the "owner_id_to_unsubscribe"
 * preference, unsubscribes from it, and clears the preference once the server accepts the call.
 * With nothing pending it unsubscribes from the current hotel id instead. The whole run holds the
 * FirebaseService class lock.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.settings.AppPreferences;
import app.state.AppState;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.utils.hotels.HttpRequestHelper;

public class UnsubscribeWorker extends Worker {

    public UnsubscribeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public final Result doWork() {
        // Locking the FirebaseService class object keeps this read, send and clear sequence from
        // interleaving with other code that synchronizes on the same class.
        synchronized (FirebaseService.class) {
            String oldProjectId = AppPreferences.instance.preferences.getString("owner_id_to_unsubscribe", null);
            // No pending id, so fall back to the hotel id; with neither one stored there is
            // nothing to send and the job counts as done.
            if (oldProjectId == null) {
                String hotelId = AppPreferences.instance.getHotelId();
                if (hotelId != null) {

                    String url = "https://api.example/rest/notifications/unsubscribe";
                    FirebaseRequest firebaseRequest = new FirebaseRequest();
                    firebaseRequest.setDeviceToken(AppPreferences.instance.getStringPreference("current_firebase_token"));
                    firebaseRequest.setDeviceCode(AppState.getDeviceId());
                    firebaseRequest.setDeviceOS("Android");
                    firebaseRequest.setOwnerId(hotelId);

                    ResponseHolder<ResponseData> response = HttpRequestHelper.sendHttpRequest(url, firebaseRequest, ResponseData.class);
                    // Acceptance needs a response, a parsed body and a null response code. Any
                    // other outcome returns failure, which WorkManager does not retry.
                    if (response != null && response.getResponse() != null && response.getResponseCode() == null) {
                        return Result.success();
                    } else {
                        return Result.failure();
                    }

                } else {
                    return Result.success();
                }
            }

            FirebaseRequest firebaseRequest = new FirebaseRequest();
            firebaseRequest.setDeviceToken(AppPreferences.instance.getStringPreference("current_firebase_token"));
            firebaseRequest.setDeviceCode(AppState.getDeviceId());
            firebaseRequest.setDeviceOS("Android");
            firebaseRequest.setOwnerId(oldProjectId);
            ResponseHolder<String> unsubscribeResponse = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/unsubscribe", firebaseRequest, String.class);
            if (unsubscribeResponse != null && unsubscribeResponse.getResponse() != null && unsubscribeResponse.getResponseCode() == null) {
                // The pending id is cleared only after acceptance. A failed call leaves it stored,
                // so a later run sends it again.
                AppPreferences.instance.setOwnerIdToUnsubscribe(null);
            } else {
                return Result.failure();
            }
            return Result.success();
        }
    }

}
