/*
 * Background job that subscribes the device to messages for the current user, using "user_" plus
 * the user id as the owner id. A missing user id or token ends the job as success without a
 * request. Under FirebaseService.syncLock it skips users already in the stored set of registered
 * user ids, and it adds the user to that set only after a successful response.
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

import java.util.Set;

public class SubscribeWorkerUserMessages extends Worker {

    public SubscribeWorkerUserMessages(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        // These checks run before the lock is taken, so an unset user or token never waits on
        // other workers.
        if (HotelInfoPreferences.getUserId() == null || HotelInfoPreferences.getUserId().isEmpty()) {
            return Result.success();
        }
        if (HotelInfoPreferences.getToken() == null || HotelInfoPreferences.getToken().isEmpty()) {
            return Result.success();
        }

        // This worker locks FirebaseService.syncLock, while the other subscribe workers lock the
        // FirebaseService class.
        synchronized (FirebaseService.syncLock) {
            Set<String> users = AppPreferences.instance.getRegisteredUsersIds();
            if (users.contains(HotelInfoPreferences.getUserId())) {
                return Result.success();
            }

            String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");

            FirebaseRequest request = new FirebaseRequest();
            request.setDeviceToken(currentToken);
            request.setDeviceCode(AppState.getDeviceId());
            request.setDeviceOS("Android");
            request.setOwnerId("user_" + HotelInfoPreferences.getUserId());
            request.setLanguage(AppPreferences.instance.getCurrentLanguage());

            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/subscribe", request, Object.class);
            // On failure the user is not added to the set, so a later run sends the request again.
            if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
                return Result.failure();
            }

            // The set is read again after the request and the user id is added before it is
            // written back.
            users = AppPreferences.instance.getRegisteredUsersIds();
            users.add(HotelInfoPreferences.getUserId());
            // commit writes synchronously, so the new set is stored before the lock is released.
            AppPreferences.instance.pref.edit().putStringSet("registered_users_ids", users).commit();
        }

        return Result.success();
    }
}
