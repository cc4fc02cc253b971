package app.log;

import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;

import java.io.File;

import org.json.JSONArray;

/**
 * Report files of the crash, ANR and error handlers: where they are kept, how they are deleted and
 * how a batch of them is sent.
 */
public final class AnrFiles {
    public static final String DIRECTORY_NAME = "instrument";

    /**
     * The report folder in the app cache, created when missing; null before the SDK is set up.
     */
    public static File getDirectory() {
        if (!FacebookSdk.isInitialized()) {
            return null;
        }
        File dir = new File(FacebookSdk.getApplicationContext().getCacheDir(), DIRECTORY_NAME);
        if (dir.exists() || dir.mkdirs()) {
            return dir;
        }
        return null;
    }

    public static File getReportDir() {
        return getDirectory();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /**
     * Posts the reports as one JSON array under the given key to the app's instruments endpoint
     * of the Graph API; the callback gets the answer. Nothing is sent before the SDK is set up.
     */
    public static void sendReports(String key, JSONArray reports, GraphRequest.Callback callback) {
        if (!FacebookSdk.isInitialized()) {
            return;
        }
        Bundle parameters = new Bundle();
        parameters.putString(key, reports.toString());
        GraphRequest request = GraphRequest.newPostRequestWithBundle(null,
                FacebookSdk.getApplicationId() + "/instruments", parameters, callback);
        request.executeAsync();
    }
}
