/*
 * Fetches a description over HTTP on its own thread and hands it to a GreenWebActivity on the main
 * thread. run reads the whole response body, then posts it through activity.runOnUiThread.
 * applyDescription passes the text to fillDescription and hides the spinner. Any failure instead
 * posts an object-not-found toast and also hides the spinner.
 */
package com.cyrotia.audioguide.ui.activities.green;

import android.app.Activity;
import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import logging.Logger2;

class GreenDescriptionThread extends Thread {
    public final String urlAsString;
    public final Activity activity;

    public GreenDescriptionThread(GreenWebActivity webActivity, String urlAsString, Activity activity) {
        this.webActivity = webActivity;
        this.urlAsString = urlAsString;
        this.activity = activity;
    }
    /**
     * Touches views, so it has to run on the main thread; when spinnerRL is null, only the text is
     * filled in.
     */
    public static void applyDescription(GreenDescriptionThread o, String response) {

        o.webActivity.fillDescription(response);

        if (o.webActivity.spinnerRL != null)
            o.webActivity.spinnerRL.setVisibility(View.GONE);
    }
    public final GreenWebActivity webActivity;
    @Override
    public void run() {
        try {
            // Every line read gets a trailing newline, so a body with the lines a and b becomes
            // "a\nb\n".
            StringBuilder result = new StringBuilder("");
            URL url = new URL(urlAsString);
            HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            httpURLConnection.setDoInput(true);
            httpURLConnection.connect();

            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String line = null;
            while ((line = bufferedReader.readLine()) != null) {
                result.append(line);
                result.append("\n");
            }
            bufferedReader.close();

            final String response = result.toString();
            activity.runOnUiThread(new GreenCallbackRunnable(this, response, 1));

        } catch (Exception e) {
            // URL, connection and read errors all end here, and the UI update is still posted back
            // to the main thread.
            Logger2.error("WebActivity", "Exception!!!", e);

            activity.runOnUiThread(() -> {
                String msg = webActivity.getResources().getString(R.string.object_not_found);
                AGActionBarActivity.showToast(msg);
                if (webActivity.spinnerRL != null) webActivity.spinnerRL.setVisibility(View.GONE);
            });
        }
    }
}
