/*
 * Bundles three unrelated chat tasks into one Runnable, chosen by an action code, with two untyped
 * slots whose meaning depends on that code. Codes 0 and 1 report a failure with a toast: code 0
 * also hides a progress bar, and code 1 also logs the exception. These codes touch views, so they
 * are posted to the UI thread. Code 2 subscribes the device to notifications for a user. It sends
 * an HTTP request and writes preferences while holding a shared lock.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.widget.ProgressBar;

import app.settings.AppPreferences;
import app.state.AppState;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.firebase.FirebaseRequest;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.Set;

import logging.Logger2;

import org.webrtc.EglRenderer;

public final class ChatTaskRunnable implements Runnable
{
    /**
     * Selects the task. Any code other than 0, 1 or 2 does nothing.
     */
    public final int action;
    /**
     * For code 0, first is the activity and second is a ProgressBar or null. For code 1, first is
     * an ImageLoadListener and second is its Exception. For code 2, both are strings: the user id
     * and the device token.
     */
    public final Object first;
    public final Object second;

    @Override
    public final void run() {
        switch (action) {
            case 0: {
                CustomHolderMessagesActivity activity = (CustomHolderMessagesActivity) first;
                // The progress bar is optional. The value 8 is View.GONE.
                if (second != null){
                    ((ProgressBar) second).setVisibility(8);
                }
                AGActionBarActivity.showToast(activity.getString(R.string.something_went_wrong));
                return;
            }
            case 1: {
                ImageLoadListener listener = (ImageLoadListener) first;
                Exception e = (Exception) second;
                AGActionBarActivity.showToast(listener.activity.getResources().getString(R.string.something_went_wrong));
                Logger2.error("CustomHolderMessagesActivity", "Exception!!!", e);
                return;
            }
            case 2: {
                String userId = (String) first;
                String deviceToken = (String) second;
                // Subscribes the device to notifications once per user.
                synchronized (FirebaseService.lock) {
                    if (!AppPreferences.instance.getRegisteredUserIds().contains(userId)) {
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        FirebaseRequest request = new FirebaseRequest();
                        request.setDeviceCode(AppState.getDeviceCode());
                        request.setDeviceToken(deviceToken);
                        request.setDeviceOS("Android");
                        // The backend owner id is the user id with a user_ prefix, so id 42
                        // becomes user_42.
                        request.setOwnerId("user_" + userId);
                        ResponseHolder holder = HttpRequestHelper.sendHttpRequest("https://backend.example/rest/notifications/subscribe",
                                request, ResponseData.class);
                        // Success means a response body came back with no response code set. Only
                        // then is the id recorded, so after a failed attempt the next task for the
                        // same user tries again.
                        if (holder != null && holder.getResponse() != null && holder.getResponseCode() == null) {
                            Set<String> set = AppPreferences.instance.getRegisteredUserIds();
                            set.add(userId);
                            // The set is saved with commit, which writes synchronously, so the id
                            // is stored before the lock is released.
                            AppPreferences.instance.preferences.edit().putStringSet("registered_users_ids", set).commit();
                        }
                    }
                    return;
                }
            }
            default:
                // (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
                return;
        }
    }

    public ChatTaskRunnable(Object first, Object second, int action) {
        this.action = action;
        this.first = first;
        this.second = second;
    }
}
