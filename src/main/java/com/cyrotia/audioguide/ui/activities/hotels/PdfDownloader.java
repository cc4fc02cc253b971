/*
 * A Runnable that downloads a URL into RESTImageCache under the given file name, writing first to
 * a copy with a trailing underscore. It registers a progress counter of 0 in AppData before
 * reading and replaces it with a counter of 100 only after the whole stream is copied. In finally,
 * once the recorded progress reaches 100, it renames the partial file to the final name. It then
 * stores the current time under the file name in the "pdfCreateTime" preference map, which
 * HotelInfoPdfViewActivity reads to expire cached PDFs after two hours.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class PdfDownloader implements Runnable {
    private static final String TAG = "HotelInfoPdfViewActivity";

    public final String fileName;
    public final String url;

    public PdfDownloader(String fileName, String url) {
        this.fileName = fileName;
        this.url = url;
    }

    /**
     * When an object implementing interface <code>Runnable</code> is used
     * to create a thread, starting the thread causes the object's
     * <code>run</code> method to be called in that separately executing
     * thread.
     * <p>
     * The general contract of the method <code>run</code> is that it may
     * take any action whatsoever.
     *
     * @see java.lang.Thread#run()
     */
    @Override
    public final void run() {
        BufferedInputStream in = null;
        BufferedOutputStream out = null;

        // Matches the paths HotelInfoPdfViewActivity builds, which treats the name without the
        // underscore as a finished download.
        String localFilePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName;
        String temporaryLocalFilePath = localFilePath + "_";

        HttpURLConnection connection = null;

        try {
            URL urlClass = new URL(url);
            connection = (HttpURLConnection) urlClass.openConnection();

            AtomicInteger pdfLoadPercentage = AppData.getInstance().getLoadedPdfProgress(fileName);

            // An existing counter is reused; a new one at 0 is registered only when none is
            // recorded.
            if (pdfLoadPercentage == null) {
                pdfLoadPercentage = new AtomicInteger(0);
                AppData.getInstance().setLoadedPdfProgress(fileName, pdfLoadPercentage);
            }

            in = new BufferedInputStream(connection.getInputStream());
            // Writes to the underscore-suffixed path, so readers never see a partial file under
            // the final name.
            out = new BufferedOutputStream(new FileOutputStream(temporaryLocalFilePath), 100000);

            byte[] buffer = new byte[100000];
            int count;

            // read returns -1 at end of stream, which ends the loop. The counter is not advanced
            // in the loop, so it reads 0 for the whole transfer.
            while ((count = in.read(buffer, 0, 100000)) >= 0) {
                out.write(buffer, 0, count);
            }

            // Installs a new counter object; code already holding the old one still sees 0.
            pdfLoadPercentage = new AtomicInteger(100);

            AppData.getInstance().setLoadedPdfProgress(fileName, pdfLoadPercentage);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        } finally {
            // Closing the output stream flushes its buffer to disk before the rename below.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ignored) {
            }
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception ignored) {
            }
            if (connection != null) {
                connection.disconnect();
            }

            // Re-reads the progress, so an exception before the 100 mark leaves it below 100 and
            // the partial file is not renamed.
            AtomicInteger loadedPercentage = AppData.getInstance().getLoadedPdfProgress(fileName);

            try {
                if (loadedPercentage != null && loadedPercentage.get() >= 100) {
                    File fileTemp = new File(temporaryLocalFilePath);
                    // Dropping the last character removes the "_" and gives the final path.
                    File fileReal = new File(temporaryLocalFilePath.substring(0, temporaryLocalFilePath.length() - 1));

                    fileTemp.renameTo(fileReal);

                    Map<String, String> pdfCreateTime = AppPreferences.instance.getJsonMap("pdfCreateTime");
                    // Stored as a decimal millisecond string, which the activity converts back
                    // with Long.parseLong.
                    pdfCreateTime.put(fileName, "" + System.currentTimeMillis());

                    AppPreferences.instance.putJsonMap(pdfCreateTime, "pdfCreateTime");
                }
            } catch (Exception | Error e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        }
    }

}
