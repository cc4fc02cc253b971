/*
 * Shows a PDF one page at a time with PdfRenderer, taking the document URL and a hotel flag from
 * the intent extras. onCreate may attach the services list fragment, and when online it prunes the
 * RESTImageCache folder of PDFs that have no recorded creation time or are more than two hours
 * old. It then opens the PDF from the hotel or city folder or from the cache. Failing both, it
 * posts a PdfDownloader to a background HandlerThread and schedules a one-second timer task with
 * this activity and the title. pdfRenderer and pageIndex are shared by showPdfPage, updatePdf and
 * the page buttons, and nothing renders while pdfRenderer is null.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.ServicesListFragment;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;

import app.settings.AppPreferences;
import app.state.AppState;
import logging.Logger2;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicInteger;

public class HotelInfoPdfViewActivity extends AGActionBarActivity {

    private static final String TAG = "HotelInfoPdfViewActivity";

    public ImageView nextButton;
    public ImageView prevButton;
    public TextView pageNumberText;
    public RelativeLayout spinnerLayout;
    public TouchImageView2 zoomImage;

    /**
     * Stays null until a file is opened; showPdfPage and updatePdf return early while it is null.
     */
    public PdfRenderer pdfRenderer;
    /**
     * Zero-based index of the page shown; the button handlers change it and updatePdf wraps it
     * back into range before rendering.
     */
    public int pageIndex = 0;

    /**
     * Created only when a download starts, and cancelled and cleared in onDestroy.
     */
    public Timer refreshTimer4;
    public String pdfUrl;
    public boolean hotelItem;

    /**
     * Posts work to the looper of the HandlerThread created for a download, so the network
     * transfer runs off the main thread.
     */
    public DownloadHandler downloadHandler = null;

    public TextView noConnectionText;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hotel_pdf_view);

        nextButton = (ImageView) findViewById(R.id.nextImageButton);
        prevButton = (ImageView) findViewById(R.id.prevImageButton);
        pageNumberText = (TextView) findViewById(R.id.page_nbr_TV);
        zoomImage = (TouchImageView2) findViewById(R.id.zoomInfoNodeImage2);
        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        noConnectionText = (TextView) findViewById(R.id.noConnection);

        // Extract the params coming from the intent
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Without a URL onCreate returns here, leaving the layout shown with no toolbar title
            // and no document.
            pdfUrl = extras.getString("urlForPdf", null);
            // Defaults to true when the key is absent; if there are no extras at all, pdfUrl is
            // also null and onCreate has already returned.
            hotelItem = extras.getBoolean("isHotelItem", true);
        }

        if (pdfUrl == null) {
            return;
        }

        // Only non-hotel items get the services list; hotel items disable calling instead.
        if (!hotelItem) {
            Fragment nestedFragment = null;

            // if are here because device was rotated and the services list fragment was active
            if (savedInstanceState != null) {
                try {
                    // The fragment was retained (see setRetainInstance below) and is found again
                    // by tag "777"; if it is absent, the cast or field write throws and the catch
                    // ignores it.
                    nestedFragment = getSupportFragmentManager().findFragmentByTag("777");
                    serviceListFragment = (ServicesListFragment) nestedFragment;
                    serviceListFragment.activity = this;
                } catch (Exception e) {
                    // not a problem
                }
            } else {
                File servicesFile = new File(AppState.getStoragePath() + File.separator + "servicesCache.json");

                // The list is added only when there is a non-empty services cache to show or a
                // usable connection to fetch one; otherwise calling is disabled.
                if ((servicesFile.exists() && servicesFile.length() != 0) || AppState.isConnectionUsable()) {
                    nestedFragment = new ServicesListFragment();
                    serviceListFragment = (ServicesListFragment) nestedFragment;
                    serviceListFragment.activity = this;
                    // Retained across configuration changes so the restore branch above can find
                    // the same instance by its tag.
                    serviceListFragment.setRetainInstance(true);

                    // set the cache file used by the services JSON
                    serviceListFragment.cacheFile = servicesFile;

                    // add the fragment to the activity
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    androidx.fragment.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.serviceListContainer, nestedFragment, "777");

                    // Commit the transaction
                    fragmentTransaction.commit();
                } else {
                    isCallEnabled = false;
                }
            }
        } else {
            isCallEnabled = false;
        }

        // The title is the last URL path segment, e.g. ".../docs/menu.pdf" gives "menu.pdf". It
        // serves as the toolbar title and as the local file name in every folder.
        String title = pdfUrl.substring(pdfUrl.lastIndexOf("/") + 1);

        setupToolbar(title);

        // Cache pruning runs only with a usable connection, so offline users keep expired PDFs
        // they could not download again.
        if (AppState.isConnectionUsable()) {
            File cacheDirectory = new File(AppState.getStoragePath() + File.separator + "RESTImageCache");
            if (cacheDirectory.exists()) {
                Map<String, String> pdfCreateTime = AppPreferences.instance.getJsonMap("pdfCreateTime");

                long timeNow = System.currentTimeMillis();

                for (File fileTemp : Objects.requireNonNull(cacheDirectory.listFiles())) {
                    try {
                        String path = fileTemp.getAbsolutePath();

                        // Only completed PDFs are considered; names containing ".pdf_" are partial
                        // downloads and are skipped so a running transfer is not deleted.
                        if (!fileTemp.isDirectory() && path.contains(".pdf") && !path.contains(".pdf_")) {
                            String tempTitle = path.substring(path.lastIndexOf("/") + 1);

                            String pdfTime = pdfCreateTime.get(tempTitle);

                            // A file with no recorded time is deleted; its progress entry is
                            // dropped only when the delete succeeds, so a surviving file still
                            // counts as loaded.
                            if (pdfTime == null) {
                                if (fileTemp.delete()) {
                                    AppData.getInstance().getLoadedPdfProgressMap().remove(tempTitle);
                                }
                            } else {
                                long millis = Long.parseLong(pdfTime);
                                // 2 * 60 * 60 * 1000 = 7,200,000 ms, i.e. two hours. A file
                                // stamped three hours ago is deleted and loses its time and
                                // progress entries; one stamped an hour ago is kept.
                                if (timeNow - millis > 2 * 60 * 60 * 1000) {
                                    if (fileTemp.delete()) {
                                        pdfCreateTime.remove(tempTitle);
                                        AppData.getInstance().getLoadedPdfProgressMap().remove(tempTitle);
                                    }
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, "Exception!!!", e);
                    }
                }

                // Saves the first pass and re-reads the map, so the second pass works on the
                // stored state.
                AppPreferences.instance.putJsonMap(pdfCreateTime, "pdfCreateTime");

                pdfCreateTime = AppPreferences.instance.getJsonMap("pdfCreateTime");

                // The explicit iterator lets entries be removed during iteration without a
                // ConcurrentModificationException. It drops time entries whose file no longer
                // exists in the cache.
                Iterator<String> iterator = pdfCreateTime.keySet().iterator();
                while (iterator.hasNext()) {
                    try {
                        String keyStr = iterator.next();
                        File fileCheck = new File(AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + keyStr);

                        if (!fileCheck.exists()) {
                            iterator.remove();
                            AppData.getInstance().getLoadedPdfProgressMap().remove(keyStr);
                        }
                    } catch (Exception e) {
                        Logger2.error(TAG, "Exception!!!", e);
                    }
                }

                AppPreferences.instance.putJsonMap(pdfCreateTime, "pdfCreateTime");
            }
        }

        // Builds the bundled-content folder name, e.g. destination 12 in "en" gives "city_12_en";
        // hotel items use the hotel id and language instead.
        String folderToSaveTo = "city_" + AppPreferences.instance.getDestinationId() + "_" + AppPreferences.instance.getDestinationLanguage();

        if (hotelItem) {
            folderToSaveTo = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
        }

        // The hotel or city folder is checked first; the RESTImageCache copy is the fallback.
        String saveFilePath = AppState.getStoragePath() + File.separator + folderToSaveTo + File.separator + title;

        File fileToOpen = new File(saveFilePath);

        /*
            do not access the pdf if is downloading
         */
        if (fileToOpen.exists() && fileToOpen.length() > 0) {
            try {
                ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(fileToOpen, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);

                showPdfPage();
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        } else {
            File fileTemp;

            try {
                PdfDownloader pdfDownloader = new PdfDownloader(title, pdfUrl);

                String localFilePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + title;
                // PdfDownloader writes to this underscore-suffixed name and renames it only after
                // a complete transfer, so the existence of localFile means the download finished.
                String temporaryLocalFilePath = localFilePath + "_";

                File localFile = new File(localFilePath);
                fileTemp = new File(temporaryLocalFilePath);

                // The progress counter is shared with PdfDownloader through AppData. Absent or 0,
                // together with no final file, means a fresh download must start.
                AtomicInteger loadedProg = AppData.getInstance().getLoadedPdfProgress(title);
                int progressOfLoadedFile = 0;
                if (loadedProg != null) {
                    progressOfLoadedFile = loadedProg.get();
                }

                //is a new download: nothing loaded and no downloaded file yet
                if (progressOfLoadedFile == 0 && !localFile.exists()) {
                    //only delete the _ file
                    if (fileTemp.exists()) {
                        // A leftover partial file from an earlier attempt is removed before
                        // downloading again; if the delete fails, it is deleted when the VM exits.
                        if (!fileTemp.delete()) {
                            //mark it for delete upon stopping app
                            fileTemp.deleteOnExit();
                        }
                    }

                    if (AppState.isConnectionUsable()) {
                        // One thread per download, named after the file; its looper backs the
                        // handler that runs the downloader.
                        HandlerThread handlerThread = new HandlerThread(title);
                        handlerThread.start();

                        downloadHandler = new DownloadHandler(handlerThread.getLooper());

                        downloadHandler.post(pdfDownloader);
                        spinnerLayout.setVisibility(View.VISIBLE);

                        // Guards against scheduling a second timer within this activity instance.
                        if (refreshTimer4 == null) {
                            int interval = 1000;

                            refreshTimer4 = new Timer();
                            // The task first runs immediately, then every 1000 ms, and receives
                            // this activity and the file title.
                            refreshTimer4.schedule(new PdfPageLoadTimerTask(this, title), 0, interval);
                        }
                    } else {
                        noConnectionText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Reached when progress is recorded or the cached file exists. Only an
                    // existing file can be shown; otherwise the error toast appears.
                    if (localFile.exists()) {
                        //file was already downloaded
                        ParcelFileDescriptor fileDescriptor = ParcelFileDescriptor.open(localFile, ParcelFileDescriptor.MODE_READ_ONLY);
                        pdfRenderer = new PdfRenderer(fileDescriptor);

                        showPdfPage();

                        // The page buttons are made visible only on this path and only for
                        // documents with more than one page.
                        if (pdfRenderer.getPageCount() > 1) {
                            prevButton.setVisibility(View.VISIBLE);
                            nextButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        showToast(getString(R.string.something_went_wrong));
                    }
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception!!!", e);
            }
        }
    }

    /**
     * Moves forward one page; updatePdf wraps past the last page to the first.
     */
    public void nextButtonClick(View view) {
        view.startAnimation(alphaAnimation);

        pageIndex++;

        updatePdf();
    }

    @Override
    public final void onBackPressed() {
        // The services list container exists only in some layouts; when it does and the list is
        // visible, back hides the list instead of leaving.
        FrameLayout serviceListLayout = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (serviceListFragment != null
                && serviceListFragment.getView() != null && serviceListFragment.getView().getVisibility() == View.VISIBLE) {
            if (serviceListLayout != null) {
                //layout present => tablet mode
                hideServiceList();
                return;
            }
        }

        if (zoomImage != null) {
            zoomImage.resetZoom();
        }

        // Set before leaving; onPause clears it again.
        isBusy = true;

        super.onBackPressed();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        // Stops further runs of the polling task once the activity is gone.
        if (refreshTimer4 != null) {
            refreshTimer4.cancel();
            refreshTimer4 = null;
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (isBusy) {
            isBusy = false;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
    }

    /**
     * Moves back one page; updatePdf wraps from -1 to the last page.
     */
    public void prevButtonClick(View view) {
        view.startAnimation(alphaAnimation);

        pageIndex--;

        updatePdf();
    }

    public final void showPdfPage() {
        if (pdfRenderer == null) {
            return;
        }

        // openPage needs pageIndex within [0, page count), which updatePdf enforces. Only one page
        // may be open at a time, so it is closed after rendering.
        PdfRenderer.Page page = pdfRenderer.openPage(pageIndex);

        int width = (int) (page.getWidth() * 1.0f);
        int height = (int) (page.getHeight() * 1.0f);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        try {
            // The scale factor depends on the larger side in points: below 1600 it is 3x, below
            // 2500 it is 2x, else 1x. A 612 x 792 page has maxDim 792, so factor 3 gives a 1836 x
            // 2376 bitmap.
            int maxDim = Math.max(width, height);

            float factor = 1.0f;

            if (maxDim < 1600) {
                factor = 3.0f;
            } else {
                if (maxDim < 2500) {
                    factor = 2.0f;
                }
            }

            Matrix matrix = new Matrix();
            matrix.setScale(factor, factor);

            Bitmap scaledBitmap;
            try {
                // Produces a scaled copy; the unscaled bitmap is recycled on both paths. Running
                // out of memory shows a toast and renders nothing.
                scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                bitmap.recycle();
            } catch (OutOfMemoryError e) {
                bitmap.recycle();

                showToast(getResources().getString(R.string.insufficient_memory));
                return;
            }

            // Fills the bitmap white before the page is rendered so the result has an opaque
            // background.
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawBitmap(scaledBitmap, 0, 0, null);

            // With null clip and transform, the page content is scaled to fill the whole scaled
            // bitmap.
            page.render(scaledBitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            // Display the page
            if (zoomImage != null) {
                zoomImage.setImageBitmap(scaledBitmap);
            }

            page.close();

            // The label is one-based, e.g. index 0 of a 5-page document shows "1 / 5".
            String pageNrText = (pageIndex + 1) + " / " + pdfRenderer.getPageCount();

            pageNumberText.setText(pageNrText);
            pageNumberText.setShadowLayer(10, 5, 5, getResources().getColor(R.color.color_black));
            pageNumberText.invalidate();
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    public final void updatePdf() {
        if (pdfRenderer == null) {
            return;
        }

        // Wraps around in both directions: in a 5-page document, index 5 becomes 0 and index -1
        // becomes 4.
        if (pageIndex >= pdfRenderer.getPageCount()) {
            pageIndex = 0;
        } else if (pageIndex < 0) {
            pageIndex = pdfRenderer.getPageCount() - 1;
        }

        showPdfPage();
    }

}
