package app.sync;

import android.content.Context;
import android.os.AsyncTask;

import com.cyrotia.audioguide.data.couch.UserCacheDb;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.mtg.model.mobile.AdvertisementStatistic;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.ArrayList;
import java.util.Map;

/**
 * Uploads every cached ad click statistic in one POST and removes those entries from the cache
 * only after the server answers with code 200.
 */
public final class AdClickUploader extends AsyncTask<String, Void, ResponseData> {

    public final Context context;
    public Map<String, AdvertisementStatistic> adStatistics;

    /**
     * Constructor. Prepare statistic data and call AsyncTask.execute method when there is any.
     *
     * @param context - context used to reach the user cache database.
     */
    public AdClickUploader(Context context) {
        this.context = context;
        adStatistics = UserCacheDb.getInstance(context).getAdStatistic();
        // With an empty cache the task is never executed, so no request is sent.
        if (!adStatistics.isEmpty()) {
            execute("");
        }
    }

    /**
     * In background prepare and send post request (preferable from HttpRequestHelper).
     *
     * @param params - Array of strings with parameters for background process (not used there).
     * @return response of the server.
     */
    @Override
    public final ResponseData doInBackground(String... params) {
        ResponseData responseData;

        ArrayList<AdvertisementStatistic> adStat = new ArrayList<AdvertisementStatistic>(adStatistics.values());
        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());

        for (AdvertisementStatistic st : adStat) {
            // Entries whose ad id equals poi id followed by partner id, e.g. poi "12" and partner
            // "7" giving "127", are sent with an empty campaign id.
            if (st.getAdId().equals(st.getPoiId() + st.getPartnerId())) {
                st.setCampaignId("");
            }
        }

        responseData = HttpRequestHelper.sendPostRequest("https://tourapp.example/rest/ads/updateAdsClicks", adStat);

        return responseData;
    }

    /**
     * Removes the sent statistics from the cache when the server accepted them.
     *
     * @param responseData - response data that was earlier resolved.
     */
    @Override
    public final void onPostExecute(ResponseData responseData) {
        // Any other code keeps the entries cached so a later upload sends them again.
        if (responseData.getCode() == 200) {
            for (String id : adStatistics.keySet()) {
                try {
                    UserCacheDb.getInstance(this.context).removeAdStatistic(id);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            adStatistics = null;
        }
    }
}
