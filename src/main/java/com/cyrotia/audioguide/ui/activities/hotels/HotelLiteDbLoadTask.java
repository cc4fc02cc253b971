/*
 * Downloads a lite database, records its timestamp, then hands control back to the activity on the
 * UI thread. It fetches the timestamp, loads the full lite database for it, stores the timestamp
 * under "latestLiteDbsTS" and posts a HotelUiRunnable with the next target. Any exception shows a
 * network toast and posts an ActionRunnable instead.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.call.webrtc.ActionRunnable;
import app.settings.AppPreferences;
import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.Map;

public final class HotelLiteDbLoadTask implements Runnable {

    public final HotelInfoStartPageActivity activity;
    public final String dbName;
    public final String nextTarget;

    public HotelLiteDbLoadTask(HotelInfoStartPageActivity activity, String dbName, String nextTarget) {
        this.activity = activity;
        this.dbName = dbName;
        this.nextTarget = nextTarget;
    }

    @Override
    public final void run() {
        try {
            String dbTS = JsonRequestHelper.getJsonDbTimestamp(dbName, 10);
            JsonRequestHelper.loadDBFullLite(dbName, dbTS);

            // The map is read, updated and written back, so only this database's entry changes. It
            // is written only after the load returned without an exception.
            Map<String, String> latestDbs = AppPreferences.instance.getJsonMap("latestLiteDbsTS");
            latestDbs.put(dbName, dbTS);
            AppPreferences.instance.putJsonMap(latestDbs, "latestLiteDbsTS");

            activity.runOnUiThread(new HotelUiRunnable(activity, nextTarget, 1));
        } catch (Exception e) {
            AGActionBarActivity.showToast(activity.getString(R.string.network_unavailable));
            activity.runOnUiThread(new ActionRunnable(activity, 5));
        }
    }
}
