/*
 * Downloads a zipped routing graph on a background thread and unzips it into the activity's maps
 * folder, showing progress in a dialog. The folder name is the download URL's file name with its
 * extension pruned, plus "_13-gh", the same suffix GraphLoadTask reads. When the task ends, the
 * dialog is dismissed and either an error message is shown or the activity is asked to load
 * mapFile.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.app.ProgressDialog;

import com.graphhopper.util.Downloader;
import com.graphhopper.util.Helper;
import com.cyrotia.audioguide.data.graphhopper.AndroidDownloader;
import com.cyrotia.audioguide.data.graphhopper.AndroidHelper;
import com.cyrotia.audioguide.data.graphhopper.GHAsyncTask;

import java.io.File;

public final class MapDownloadTask extends GHAsyncTask<Void, Integer, Object> {
    public final ProgressDialog progressDialog;
    public final File mapFile;
    public final HotelInfoGraphHopperActivity activity;

    public MapDownloadTask(HotelInfoGraphHopperActivity activity, ProgressDialog progressDialog, File mapFile) {
        this.activity = activity;
        this.progressDialog = progressDialog;
        this.mapFile = mapFile;
    }

    @Override
    public final void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        // Needs at least one value; only the first is used as the dialog's progress.
        progressDialog.setProgress(values[0]);
    }

    @Override
    public final Object saveDoInBackground(Void... params) throws Exception {
        String fileName = Helper.pruneFileEnd(AndroidHelper.getFileName(activity.downloadUrl));
        String absolutePath = new File(activity.mapsFolder,
                fileName + "_" + "13" + "-gh").getAbsolutePath();
        Downloader downloader = new AndroidDownloader();
        // The downloader's timeout is given in milliseconds: 30 s.
        downloader.setTimeout(30000);
        downloader.downloadAndUnzip(activity.downloadUrl, absolutePath, new ProgressUpdateForwarder(this));
        return null;
    }

    @Override
    public final void onPostExecute(Object result) {
        progressDialog.dismiss();
        if (hasError()) {
            String message = new StringBuilder("An error happened while retrieving maps:")
                    .append(getErrorMessage()).toString();
            getError();
            activity.showMessage(message);
        } else {
            activity.loadMap(mapFile);
        }
    }

    // Lets the progress listener publish progress of this task
    public static void postProgress(MapDownloadTask task, Object[] values) {
        // The array must be an Integer[] at runtime, or the cast throws ClassCastException.
        task.publishProgress((Integer[]) values);
    }
}
