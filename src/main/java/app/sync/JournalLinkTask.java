/*
 * Asks the server for a journal page key in the background and opens the page on success. The
 * constructor shows a non-cancelable waiting dialog and starts the task only for a non-empty key.
 * doInBackground posts the key with the stored user id and token. onPostExecute then opens the
 * page in an embedded WebActivity or an external viewer, or shows an exit alert when the server
 * refuses.
 */
package app.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WebActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.util.HashMap;

import app.dialog.AlertDialogBuilder;
import app.imageloader.BitmapDecoder;

public final class JournalLinkTask extends AsyncTask<String, Void, ResponseData> {

    public Context context;

    public JournalLinkTask(final Context context, final String key) {

        this.context = context;
        // An empty key shows no dialog and sends no request.
        if (!key.isEmpty()) {
            Dialog dialog = AlertDialogBuilder.instance.buildWithPositive(context, context.getString(R.string.journal_link_wait), null, null, null);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            this.execute(new String[]{key});
        }
    }

    /**
     * In background prepare and send post request (preferable from HttpRequestHelper).
     *
     * @param params - params[0] is the id sent to the server.
     * @return response of the server.
     */
    @Override
    public final ResponseData doInBackground(String... params) {

        ResponseData response;

        // The request body carries the key as id and the stored user id as userId.
        HashMap datas = new HashMap<>();
        datas.put("id", params[0]);
        datas.put("userId", HotelInfoPreferences.getUserId());

        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
        response = HttpRequestHelper.sendPostRequest("https://tourapp.example/rest/admin/getgojournal", datas);

        return response;
    }

    /**
     * Opens the received page or shows an alert when the server refused the link.
     *
     * @param response - response data that was earlier resolved.
     */
    @Override
    public final void onPostExecute(ResponseData response) {

        // Any status other than 200 ends here, with no dialog and no navigation.
        if (response.getCode() == 200) {
            // A rez value of "1" opens the page built by appending the returned key to the fixed
            // gopage path; any other value shows the alert.
            if (response.getBody().get("rez").toString().equals("1")) {
                String url = new StringBuilder("https://tourapp.example/rest/auth/gopage/")
                        .append(response.getBody().get("key")).toString();
                Intent intent;
                // AppData.useEmbededBrowser decides per URL. True opens WebActivity with the URL
                // under key_url; false sends an ACTION_VIEW intent with the data from
                // BitmapDecoder.parse.
                if (AppData.useEmbededBrowser(url)) {
                    intent = new Intent(this.context, WebActivity.class);
                    intent.putExtra("key_url", url);
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, BitmapDecoder.parse(url));
                }
                context.startActivity(intent);
            } else {
                // show an alert with an exit button
                Dialog dialog = AlertDialogBuilder.instance.buildWithPositive(
                        context, this.context.getString(R.string.journal_link_title), this.context.getString(R.string.journal_link_text), this.context.getString(R.string.exit_app), new ExitAppListener());
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }

        }
    }

}
