package tasks;

import android.os.HandlerThread;
import android.view.View;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.chat.CustomHolderMessagesActivity;
import com.cyrotia.audioguide.ui.activities.chat.ImageResourceCallback;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoPOIActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import app.settings.AppPreferences;
import app.tasks.UiTaskRunnable;

import java.util.HashMap;
import java.util.Map;

import logging.Logger2;

/**
 * Small update steps posted to a thread; kind picks the step and the target's type:
 * 0 fetches the partner's context values on the given handler thread (FirebaseService),
 * 4 restarts the icon scroll of a POI screen, 5 refreshes the services list or shows the chat
 * loading view, 6 hides the chat loading view after a picked image was stored.
 */
public final class ActivityUpdateRunnable implements Runnable {
    public final Object target;
    public final int kind;

    public ActivityUpdateRunnable(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                loadPartnerContextValues((HandlerThread) target);
                return;
            case 4:
                ((HotelInfoPOIActivity) target).scrollIconsPanel();
                return;
            case 5:
                if (target instanceof HotelInfoServicesActivity) {
                    new UiTaskRunnable(target, 10).run();
                } else {
                    View loadingView = ((CustomHolderMessagesActivity) target).spinnerLayout;
                    if (loadingView != null)
                        loadingView.setVisibility(View.VISIBLE);
                }
                return;
            default:
                ImageResourceCallback.hideLoadingView((ImageResourceCallback) target);
        }
    }

    /** asks the server for the hotel's context values and hands them to FirebaseService; the thread ends either way */
    public static void loadPartnerContextValues(HandlerThread thread) {
        try {
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData data = HttpRequestHelper.sendGetRequestInOwnThread("https://api.example/rest/partner/contextvalues/"
                    + AppPreferences.instance.getHotelId());
            Map<String, String> conditions = new HashMap<>();
            if (data != null && data.getCode() == 200 && data.getBody() != null) {
                for (Map.Entry<String, Object> entry : data.getBody().entrySet()) {
                    if (entry.getKey() != null && entry.getValue() != null)
                        conditions.put(entry.getKey(), entry.getValue().toString());
                }
            }
            if (conditions.isEmpty())
                FirebaseService.contextStatus.set(0);
            else
                FirebaseService.applyPartnerContextValues(conditions);
        } catch (Exception e) {
            FirebaseService.contextStatus.set(0);
            Logger2.error("FirebaseService", "Exception!!!", e);
        } finally {
            thread.quitSafely();
        }
    }
}
