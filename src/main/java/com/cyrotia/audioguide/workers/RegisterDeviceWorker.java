/*
 * Background job that registers this device's push token with the notifications server. It uses
 * the token stored in preferences; when none is stored, it asks Firebase Instance ID for one
 * asynchronously and registers from the completion callback. registerDevice keeps a status flag in
 * preferences: 2 after a successful response and 1 after a failed one. It skips the request once
 * the flag is 2.
 */
package com.cyrotia.audioguide.workers;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;

public class RegisterDeviceWorker extends Worker {

    public RegisterDeviceWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");

        // With no stored token the job returns success at once, and registration happens later
        // inside the callback.
        if (currentToken == null || currentToken.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(@NonNull Task<InstanceIdResult> task) {
                    // A failed token fetch leaves preferences unchanged and sends no registration.
                    if (!task.isSuccessful()) {
                        Exception exc = task.getException();
                        return;
                    }

                    // If the task has no result, an empty token is stored and sent.
                    String token = "";
                    if (task.getResult() != null) {
                        token = task.getResult().getToken();
                        task.getResult().getId();

                    }
                    // The old current token is saved as the previous one before it is overwritten,
                    // so the request below can carry both.
                    AppPreferences.instance.setString("previous_firebase_token", AppPreferences.instance.getStringPreference("current_firebase_token"));
                    AppPreferences.instance.setString("current_firebase_token", token);

                    registerDevice(token);
                }
            });
            return Result.success();
        }
        registerDevice(currentToken);
        return Result.success();
    }

    public void registerDevice(String currentToken) {
        // Only 2 means registered; the default 0 and the failure value 1 both lead to a new
        // attempt.
        if (AppPreferences.instance.pref.getInt("phone_is_registered_for_messages", 0) == 2) {
            return;
        }

        FirebaseRequest request = new FirebaseRequest();
        request.setPreviousDeviceToken(AppPreferences.instance.getStringPreference("previous_firebase_token"));
        request.setDeviceToken(currentToken);
        request.setDeviceCode(AppState.getDeviceId());
        request.setDeviceOS("Android");
        request.setOwnerId(AppPreferences.instance.getHotelId());
        request.setLanguage(AppPreferences.instance.getCurrentLanguage());

        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/registerdevice", request, ResponseData.class);
        // The request counts as failed when there is no holder, no response body, or any response
        // code at all.
        if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
            // The flag is set to 1 rather than 2, so a later run tries again.
            AppPreferences.instance.pref.edit().putInt("phone_is_registered_for_messages", 1).commit();
            Result.failure();
            return;
        }

        AppPreferences.instance.pref.edit().putInt("phone_is_registered_for_messages", 2).commit();
        Result.success();
    }
}
