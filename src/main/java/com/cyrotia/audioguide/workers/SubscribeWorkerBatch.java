/*
 * Background job that works through the set of owners still waiting for a push subscription and
 * subscribes the device to each. It runs under the FirebaseService class lock. Owners already
 * enabled or disabled are skipped. Each success moves the owner from the pending set to the
 * enabled set at once, so a later failure does not undo earlier successes. The job returns failure
 * if any request failed and success otherwise, including when nothing was pending.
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
import com.cyrotia.mtg.model.misc.Language;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.state.AppState;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SubscribeWorkerBatch extends Worker {

    public SubscribeWorkerBatch(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        synchronized (FirebaseService.class) {
            // Iteration runs over a copy because removeMustBePushOwner changes the stored pending
            // set during the loop.
            Set<String> mustBePushOwners = new HashSet<>(AppPreferences.instance.getMustBePushOwners());
            if (mustBePushOwners.isEmpty()) {
                return Result.success();
            }

            String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");
            boolean hasFailures = false;

            Set<String> enPushOwners = new HashSet<>(AppPreferences.instance.getEnPushOwners());
            Map<String, String> map = AppPreferences.instance.getJsonMap("partnersData");
            for (String id : mustBePushOwners) {
                // The disabled set is read again for each owner, while the enabled set is read
                // once before the loop.
                if (enPushOwners.contains(id) || AppPreferences.instance.getDisPushOwners().contains(id)) {
                    continue;
                }

                FirebaseRequest request = new FirebaseRequest();
                request.setDeviceToken(currentToken);
                request.setDeviceCode(AppState.getDeviceId());
                request.setDeviceOS("Android");
                request.setOwnerId(id);

                // The language defaults to en. Otherwise it is the second "@@"-separated field of
                // the partner entry, for example "abc@@de" gives "de". An entry without "@@"
                // throws, the exception is caught, and en is kept.
                String language = Language.en.toString();
                try {
                    String data = map.get(id);
                    if (data != null){
                        String[] slices = data.split("@@");
                        language = slices[1];
                    }

                } catch (Exception ignored) {}

                request.setLanguage(language);

                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                ResponseHolder responseHolder = HttpRequestHelper.sendHttpRequest("https://api.example/rest/notifications/subscribe", request, ResponseData.class);
                // A failed owner stays pending for the next run, and the loop goes on with the
                // remaining owners.
                if (responseHolder == null || responseHolder.getResponse() == null || responseHolder.getResponseCode() != null) {
                    //here is a failure
                    hasFailures = true;
                    continue;
                }

                AppPreferences.instance.removeMustBePushOwner(id);
                AppPreferences.instance.addEnPushOwner(id);
            }

            if (hasFailures) {
                return Result.failure();
            }

            return Result.success();
        }
    }
}
