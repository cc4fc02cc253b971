/*
 * Polls a PDF's download progress and opens the file once complete. Each timer tick hops to the UI
 * thread and reads the progress counter AppData keeps for this file name. At 100 or more it
 * cancels the activity's refreshTimer4, hides the spinner, renders the cached file with
 * PdfRenderer and shows the page buttons when there is more than one page.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import app.state.AppState;
import logging.Logger2;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public final class PdfPageLoadTimerTask extends TimerTask {
    public final HotelInfoPdfViewActivity activity;
    public final String fileName;

    @Override
    public final void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                AtomicInteger progressHolder = AppData.getInstance().getLoadedPdfProgress(fileName);
                int progress;
                if (progressHolder != null) {
                    progress = progressHolder.get();
                } else {
                    // A missing counter is registered at zero so later ticks find the same
                    // AtomicInteger.
                    progress = 0;
                    AtomicInteger newProgress = new AtomicInteger(0);
                    AppData.getInstance().setLoadedPdfProgress(fileName, newProgress);
                }
                if (progress >= 100) {
                    Timer pageTimer = activity.refreshTimer4;
                    // Ticks already queued on the UI thread can still run after cancel; the null
                    // check plus clearing the field lets only the first of them open the renderer.
                    if (pageTimer != null) {
                        pageTimer.cancel();
                        activity.refreshTimer4 = null;
                        activity.spinnerLayout.setVisibility(8);
                        try {
                            String sep = File.separator;
                            // The file is read from the RESTImageCache folder under the app
                            // storage path, named by fileName.
                            File cacheDir = new File(AppState.getStoragePath() + sep + "RESTImageCache" + sep + fileName);
                            activity.pdfRenderer = new PdfRenderer(ParcelFileDescriptor.open(cacheDir, ParcelFileDescriptor.MODE_READ_ONLY));
                            activity.showPdfPage();
                            if (activity.pdfRenderer.getPageCount() > 1) {
                                activity.prevButton.setVisibility(View.VISIBLE);
                                activity.nextButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            // An open or render failure is only logged; the spinner stays hidden
                            // and the timer is not restarted.
                            Logger2.error("HotelInfoPdfViewActivity", "Exception!!!", e);
                        }
                    }
                }
            }
        });
    }

    public PdfPageLoadTimerTask(HotelInfoPdfViewActivity activity, String fileName) {
        this.activity = activity;
        this.fileName = fileName;
    }

}
