/*
 * Polls the server every 30 seconds for the partner download history while a WebActivity2 is open,
 * running on the given HandlerThread through its Handler. Each run goes on only if the activity
 * has not set skipCloseDialog and the thread name contains the last thread name stored in AppData;
 * otherwise it quits the thread. A history with more downloads than the activity's partnerCount is
 * handed to AGActionBarActivity.collectPartnersData, and polling stops. An empty history also
 * stops polling.
 */
package app.callbacks;

import android.os.Handler;
import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.WebActivity2;
import com.cyrotia.mtg.model.misc.DownloadPartnerInfo;
import com.cyrotia.mtg.model.misc.QRCodeData;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;
import java.util.List;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

public final class DownloadHistoryPoller implements Runnable {
    public final WebActivity2 activity;
    public final HandlerThread thread;
    public final Handler handler;
    public DownloadHistoryPoller(WebActivity2 activity, HandlerThread thread, Handler handler) {
        this.activity = activity;
        this.thread = thread;
        this.handler = handler;
    }
    @SuppressWarnings("unchecked")
    @Override
    public void run() {
        // If AppData has stored a thread name that this thread's name does not contain, the run
        // quits its thread instead of polling.
        if (!activity.skipCloseDialog && thread.getName().contains(AppData.getInstance().getLastThreadName_3())) {
            try {
                // Without a usable connection no request is made, but the run still reschedules
                // below, so polling resumes once the connection can be used again.
                if (AppState.isConnectionUsable()) {
                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                    HashMap languageMap = new HashMap<>();
                    languageMap.put("language", AppPreferences.instance.getCurrentLanguage());
                    // The current language is the only request parameter, and the response is
                    // parsed as QRCodeData.
                    ResponseHolder downloadHistoryHolder = HttpRequestHelper.sendHttpRequest("https://service.example/rest/auth/getDownloadHistory", languageMap, QRCodeData.class);

                    if (downloadHistoryHolder != null && downloadHistoryHolder.getResponse() != null && ((QRCodeData) downloadHistoryHolder.getResponse()).getDownloadPartnerHistory() != null) {
                        List<DownloadPartnerInfo> lastDownloadInfoList = ((QRCodeData) downloadHistoryHolder.getResponse()).getDownloadPartnerHistory();

                        if (lastDownloadInfoList == null || lastDownloadInfoList.isEmpty()) {
                            activity.skipCloseDialog = true;
                        } else {
                            // downloadCount is updated on every non-empty response. Example: with
                            // partnerCount 2, three entries set downloadCount to 3 and trigger
                            // collection, while two entries only record the count and keep
                            // polling.
                            activity.downloadCount = lastDownloadInfoList.size();

                            if (activity.downloadCount > activity.partnerCount) {
                                QRResponseDataHolder qrResponseData = new QRResponseDataHolder();
                                qrResponseData.setDownloadPartnerHistory(lastDownloadInfoList);
                                AGActionBarActivity.collectPartnersData(qrResponseData);
                                activity.skipCloseDialog = true;
                            }
                        }
                    }
                }

                // skipCloseDialog doubles as the stop flag: once it is set the thread quits,
                // otherwise this same runnable is posted again after 30 000 ms.
                if (activity.skipCloseDialog)
                    thread.quit();
                else
                    handler.postDelayed(this, 1000 * 30);
            } catch (Exception | Error e) {
                // Any Exception or Error ends polling: it is logged under the WebActivity2 tag and
                // the thread quits.
                Logger2.error("WebActivity2", "Exception!!!", e);
                thread.quit();
            }
        } else
            thread.quit();
    }
}
