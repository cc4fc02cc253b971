/*
 * Graph request callback that deletes the uploaded log files once the server reports success and
 * otherwise leaves them on disk.
 */
package crashlog;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Iterator;

import app.log.AnrFiles;


import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;

public final class UploadCallback implements GraphRequest.Callback {
    /**
     * Raw list of LogFile entries sent with the request; each is cast when deleted.
     */
    public final ArrayList files;

    @Override
    public final void onCompleted(@NotNull GraphResponse response) {
        try {
            if (response.getError() == null) {
                JSONObject jsonObject = response.getJSONObject();
                // Files are deleted only when there is no error, a JSON body exists and its
                // success field is true; a missing success key throws JSONException, which is
                // caught and keeps the files.
                if (jsonObject != null && jsonObject.getBoolean("success")) {
                    Iterator iterator = this.files.iterator();
                    while (iterator.hasNext()) {
                        AnrFiles.deleteFile(((LogFile) iterator.next()).file);
                    }
                }
            }
        } catch (JSONException e) {
            // a response that cannot be read leaves the files in place
        }
    }

    public UploadCallback(ArrayList files) {
        this.files = files;
    }
}
