/*
 * Downloads a certificate image into a "certificate" folder under the app storage path, shows it
 * in a zoomable image view, and can save or share the shown picture. onCreate builds the download
 * URL and file name, then showOrRunLoadingThread either shows an existing file, only polls a
 * download already under way, or calls runLoadingThread, which runs getPdfRunnable on a
 * HandlerThread. The download writes to the file name plus "_" and publishes its percentage in a
 * shared AtomicInteger kept by AppData. A Timer in getPdfLoadProgress reads that value every 500
 * ms on the UI thread until the final file appears. A low-space result comes back as a handler
 * message that opens a dialog on the UI thread, and the PdfRenderer paging methods draw a page
 * only when renderer is set.
 */
package com.cyrotia.audioguide.ui.activities.green;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;
import com.cyrotia.audioguide.ui.components.hotels.BottomToolbar;

import app.state.AppState;
import app.imageloader.BitmapDecoder;
import app.dialog.AlertDialogBuilder;
import app.settings.AppPreferences;
import logging.Logger2;

import base.ActivityBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

public class GreenCertificateAsJpgActivity extends ActivityBase {

    private static final String TAG = "GreenCertificateAsJpgActivity";
    /**
     * Used both as a permission request code for saving and as the handler message code sent by
     * getPdfRunnable when free space is too low.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 4;
    /**
     * Request code that sends a granted result to shareImage() instead of saveImageToGallery().
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_SHARE = 5;

    /**
     * Public static locks, so they are shared by every instance of this activity in the process;
     * MONITOR_1 is held around the load decision in onCreate, MONITOR_2 around the whole body of
     * getPdfRunnable.
     */
    public static final Object MONITOR_1 = new Object();
    public static final Object MONITOR_2 = new Object();
    private PdfRenderer renderer;
    private TextView page_nbr_TV;
    private TextView loadPdfProgress;
    /**
     * 0 for small screens, 1 when both sides exceed 500 dp, 2 when both are at least 800 dp; 1 and
     * 2 enlarge the close button and the padding.
     */
    private int screenSize = 0;
    private TouchImageView2 zoomImage2;
    /**
     * Zero-based page index for the PdfRenderer; prev/next change it freely and updatePdf wraps it
     * back into range.
     */
    private int lastImageIndex = 0;
    public int lastImgWidth, lastImgHeight;
    public LinearLayout saveAndShare_LL;
    /**
     * Non-null while polling; getPdfLoadProgress starts a timer only when this is null, so one
     * activity runs at most one poller at a time.
     */
    private Timer loadPdfTimer;
    public String pdfUrlStr;
    public String filePdfNameStr;
    public Activity activity;
    private ImageView nextButton;
    private ImageView prevButton;
    /**
     * Bound to the looper of the download HandlerThread; it stays null until runLoadingThread, so
     * getPdfRunnable checks it before sending the low-space message.
     */
    public Handler handler = null;

    /**
     * Builds a target in the first entry returned by getExternalFilesDirs for pictures, named from
     * the current time in milliseconds, e.g. 1700000000000.jpg.
     */
    private File getFile() {

        // Get the app-specific pictures directory on external storage.
        File[] fileParts = new ContextWrapper(AGApplication.appContext).getExternalFilesDirs(Environment.DIRECTORY_PICTURES);
        return new File(fileParts[0], System.currentTimeMillis() + ".jpg");
    }

    /**
     * Returns the BitmapDrawable's own bitmap as is when it has one; otherwise it draws the
     * drawable into a new ARGB_8888 bitmap. A null drawable throws NullPointerException, which
     * both callers catch and report with a toast.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable b = (BitmapDrawable) drawable;
            if (b.getBitmap() != null) {
                return b.getBitmap();
            }
        }

        Bitmap bitmap;
        // Drawables without an intrinsic size report -1, so a 1x1 bitmap is used instead of
        // passing a zero or negative size to createBitmap, which would throw.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
        final Canvas canvas = new Canvas(bitmap);
        // A drawable paints only inside its bounds, so without this the canvas would stay empty.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Starts at once and repeats every 500 ms. Each tick posts to the UI thread, reads the shared
     * percentage (creating a 0 entry if none exists), updates the label, and finishes only when
     * the value is at least 100 and the renamed final file exists.
     */
    private void getPdfLoadProgress(final String filePdfNameStr) {
        if (loadPdfTimer == null) {
            loadPdfTimer = new Timer();
            loadPdfTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    runOnUiThread(() -> {
                        String cnt = "";
                        int c = 0;
                        AtomicInteger progress3 = AppData.getInstance().getLoadedPdfProgress(filePdfNameStr);
                        if (progress3 != null) {
                            c = progress3.get();
                        } else {
                            progress3 = new AtomicInteger(0);
                            AppData.getInstance().setLoadedPdfProgress(filePdfNameStr, progress3);
                        }
                        // cnt is empty here, so cnt + c is just the decimal text of c; for
                        // example, c = 42 gives "42", which is put into the loaded_percent string
                        // before "%" is appended.
                        cnt = String.format(getString(R.string.loaded_percent), cnt + c);
                        if (loadPdfProgress != null) {
                            loadPdfProgress.setText(cnt + "%");
                            loadPdfProgress.invalidate();
                        }
                        // Progress can reach 100 before getPdfRunnable renames the "_" file, so
                        // the timer keeps polling until the final name exists. The loadPdfTimer
                        // check stops a tick that was already queued from repeating the work after
                        // cancel.
                        if (c >= 100 && loadPdfTimer != null) {
                            File file = new File(AppState.getStoragePath() + File.separator + "certificate" + File.separator + filePdfNameStr);
                            if (file.exists()) {
                                loadPdfTimer.cancel();
                                loadPdfTimer = null;
                                if (loadPdfProgress != null) {
                                    loadPdfProgress.setVisibility(View.GONE);
                                }
                                if ((zoomImage2 != null)) {
                                    try {
                                        // The finished download is a single image, so the page
                                        // counter and the paging arrows are hidden once it is
                                        // shown.
                                        zoomImage2.setImageDrawable(BitmapDecoder.decodeDrawable("", new FileInputStream(file), 0, 0));
                                        page_nbr_TV.setVisibility(View.GONE);
                                        prevButton.setVisibility(View.GONE);
                                        nextButton.setVisibility(View.GONE);
                                    } catch (Exception e) {
                                        Logger2.error(TAG, "Exception!!!", e);
                                        // The decode failure is also sent on as a one-entry map
                                        // through postJson, together with the exception message.
                                        Map<String, String> trace = new HashMap<String, String>();
                                        trace.put("GreenCertificateAsJpgActivity, Exception!!! ", "getting certificate failed, " + e.getMessage());
                                        AGActionBarActivity.postJson(trace);
                                    }
                                }
                            }
                        }
                    });
                }
            }, 0, 500);
        }
    }

    /**
     * Runs on the download HandlerThread. Holding MONITOR_2 makes concurrent runs wait, and a run
     * that finds the final file already there returns without downloading.
     */
    public Runnable getPdfRunnable = new Runnable() {
        @Override
        public void run() {
            synchronized (MONITOR_2) {
                String fileStr = AppState.getStoragePath() + File.separator + "certificate" + File.separator + filePdfNameStr;
                File file = new File(fileStr);
                if (file.exists()) {
                    return;
                }
                OutputStream output = null;
                BufferedInputStream input = null;
                String fileFIOS = AppState.getStoragePath() + File.separator + "certificate" + File.separator + filePdfNameStr + "_";
                HttpURLConnection urlConnection = null;
                try {
                    URL url = new URL(pdfUrlStr);
                    urlConnection = (HttpURLConnection) url.openConnection();
                    long size = urlConnection.getContentLength();
                    // Whole megabytes of free space minus whole megabytes of content, each
                    // truncated; free 50 MB and size 49.5 MB give 50 - 49 = 1, which is below 2,
                    // so the run stops before any progress entry is created.
                    if ((((long) ((long) new File(AppState.getStoragePath()).getFreeSpace() / (1024f * 1024f))) - ((long) (size / (1024f * 1024f)))) < 2) {
                        if (handler != null) {
                            handler.sendEmptyMessage(PERMISSION_WRITE_EXTERNAL_STORAGE);
                        }
                        return;
                    } else {
                        AtomicInteger progress = AppData.getInstance().getLoadedPdfProgress(filePdfNameStr);
                        if (progress == null) {
                            progress = new AtomicInteger(0);
                            AppData.getInstance().setLoadedPdfProgress(filePdfNameStr, progress);
                        }
                    }
                    // Bytes go to the name with a trailing "_", so the final name exists only
                    // after a complete download, and both showOrRunLoadingThread and the timer
                    // rely on that.
                    input = new BufferedInputStream(urlConnection.getInputStream());
                    output = new BufferedOutputStream(new FileOutputStream(fileFIOS), 100000);
                    byte[] data = new byte[100000];
                    long total = 0;
                    int count;
                    while ((count = input.read(data, 0, data.length)) >= 0) {
                        total += count;
                        // The percentage is total / size * 100, truncated; 50,000 of 200,000 bytes
                        // stores 25. The entry is known to exist, because the else branch above
                        // created it if it was missing.
                        AppData.getInstance().getLoadedPdfProgress(filePdfNameStr).set((int) ((double) total / size * 100.0));
                        // writing data to file
                        output.write(data, 0, count);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                } finally {
                    // flushing output
                    try {
                        // Either stream is still null if the connection or file open failed, and
                        // the resulting exception is swallowed together with any close error.
                        output.close();
                    } catch (Exception e) {
                    }
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                    AtomicInteger progress = AppData.getInstance().getLoadedPdfProgress(filePdfNameStr);
                    // The "_" file is renamed only after a download reached 100; renaming strips
                    // the last character, turning "x.jpg_" into "x.jpg".
                    if (progress != null && progress.get() >= 100) {
                        try {
                            File f = new File(fileFIOS);
                            f.renameTo(new File(fileFIOS.substring(0, fileFIOS.length() - 1)));
                        } catch (Exception | Error e) {
                            Logger2.error(TAG, "Exception!!!", e);
                        }
                    }
                }
            }
        }
    };

    /**
     * Picks one of three paths. With no progress, no file and no launch-page load, it clears a
     * stale "_" file and downloads if the network is usable. While a download is partly done or
     * under way from the launch page, it only shows progress. Otherwise it shows the existing
     * file, or a toast if there is none.
     */
    private void showOrRunLoadingThread() {
        try {

            boolean bRunLoadingThread = false;
            int c = 0;
            String filePdfStr = AppState.getStoragePath() + File.separator + "certificate" + File.separator + filePdfNameStr;
            final String fileFIOS = AppState.getStoragePath() + File.separator + "certificate" + File.separator + filePdfNameStr + "_";

            File file = new File(filePdfStr);
            File file2 = new File(fileFIOS);
            AtomicInteger progress3 = AppData.getInstance().getLoadedPdfProgress(filePdfNameStr);
            if (progress3 != null) {
                c = progress3.get();
            }

            if (c == 0 && !file.exists() && !GreenLaunchPageActivity.wasCertificateLoadingStarted) {
                if ((file2.exists()) && (!file2.delete())) {
                    // A file that cannot be deleted now is marked for deletion when the VM exits,
                    // so a fresh download can start clean.
                    file2.deleteOnExit();
                }
                boolean conn = AppState.isConnectionUsable();
                if (conn) {
                    bRunLoadingThread = true;
                } else {
                    String errMsg = getResources().getString(R.string.network_unavailable);
                    AGActionBarActivity.showToast(errMsg);
                    return;
                }
            } else {
                // Here no new download starts; the shared progress entry set by the running
                // download is polled until it reaches 100.
                if (((c > 0) && (c < 100) && !file.exists())
                        || ((c < 100) && GreenLaunchPageActivity.wasCertificateLoadingStarted)) {
                    loadPdfProgress = findViewById(R.id.loadPdfProgress);
                    loadPdfProgress.setVisibility(View.VISIBLE);
                    getPdfLoadProgress(filePdfNameStr);
                } else {
                    if (file.exists()) {
                        if (zoomImage2 != null) {
                            try {
                                zoomImage2.setImageDrawable(BitmapDecoder.decodeDrawable("", new FileInputStream(file), 0, 0));
                                page_nbr_TV.setVisibility(View.GONE);
                                prevButton.setVisibility(View.GONE);
                                nextButton.setVisibility(View.GONE);
                            } catch (Exception e) {
                                Logger2.error(TAG, "Exception!!!", e);
                            }
                        }
                    } else {
                        // Reached, for example, when progress is 100 but the "_" file has not been
                        // renamed yet.
                        String errMsg = getString(R.string.something_went_wrong);
                        AGActionBarActivity.showToast(errMsg);
                        return;
                    }
                }
            }
            if (bRunLoadingThread) {
                runLoadingThread();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reuses a general information layout; the lines below hide the parts not needed here and
        // show the zoom view, the arrows and the close button.
        setContentView(R.layout.activity_hotel_info_information);
        activity = this;
        final ImageView closeButton = findViewById(R.id.closePdf2);

        page_nbr_TV = findViewById(R.id.page_nbr_TV);

        zoomImage2 = findViewById(R.id.zoomInfoNodeImage2);
        if (zoomImage2 != null) {
            zoomImage2.setVisibility(View.VISIBLE);
        }
        View sv = findViewById(R.id.hotelInfoNodeScrollView);
        if (sv != null) {
            sv.setVisibility(View.GONE);
        }

        nextButton = findViewById(R.id.nextImageButton);
        prevButton = findViewById(R.id.prevImageButton);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);

        LinearLayout shadowLayout = findViewById(R.id.shadow_LL);
        shadowLayout.setBackground(getResources().getDrawable(R.drawable.green_mobile_splash_2));

        BottomToolbar bottomToolbar = findViewById(R.id.bottom_toolbar);
        bottomToolbar.setVisibility(View.GONE);
        LinearLayout bar = findViewById(R.id.bar);
        bar.setVisibility(View.GONE);
        closeButton.setVisibility(View.VISIBLE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        float widthDp = metrics.widthPixels / metrics.density;
        float heightDp = metrics.heightPixels / metrics.density;
        //here, 2 is higher resolution
        if ((widthDp >= 800) && (heightDp >= 800)) {
            screenSize = 2;
        } else if ((widthDp > 500) && (heightDp > 500)) {
            screenSize = 1;
        }

        saveAndShare_LL = findViewById(R.id.saveAndShare_LL);
        // Sizes are in dp multiplied by density; at density 2.0 the 46 dp button is 92 px with 24
        // px padding and margins.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (46 * metrics.density), (int) (46 * metrics.density));
        closeButton.setPadding((int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density));
        params.setMargins((int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density), (int) (12 * metrics.density));
        if ((screenSize == 1) || (screenSize == 2)) {
            params = new RelativeLayout.LayoutParams((int) (50 * metrics.density), (int) (50 * metrics.density));
            closeButton.setPadding((int) (16 * metrics.density), (int) (16 * metrics.density), (int) (16 * metrics.density), (int) (16 * metrics.density));
            params.setMargins((int) (16 * metrics.density), (int) (16 * metrics.density), (int) (16 * metrics.density), (int) (16 * metrics.density));
        }
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        closeButton.setLayoutParams(params);

        LinearLayout parentLayout = findViewById(R.id.hotelInfoInformationParentLayout);
        if (parentLayout != null) {
            float pxPaddeingByDp = 12;
            if ((screenSize == 1) || (screenSize == 2)) {
                pxPaddeingByDp = 16;
            }
            parentLayout.setPadding((int) (pxPaddeingByDp * metrics.density), (int) (pxPaddeingByDp * metrics.density), (int) (pxPaddeingByDp * metrics.density), (int) (pxPaddeingByDp * metrics.density));
        }

        String url, filePdfNameStr;
        url = "https://certificates.example";
        url += AppPreferences.instance.getMobileGreenCertificateUrl();
        // String.replace swaps every ".pdf", so a preference path such as "/certs/abc.pdf" yields
        // a file name of "abc.jpg".
        url = url.replace(".pdf", ".jpg");
        int lastIdx = url.lastIndexOf("/");
        if (lastIdx > 0) {
            filePdfNameStr = url.substring(lastIdx + 1);
        } else {
            filePdfNameStr = "mmg_certificate.jpg";
        }

        pdfUrlStr = url;
        // The field must be set before showOrRunLoadingThread, because every storage path and the
        // progress key come from it.
        this.filePdfNameStr = filePdfNameStr;
        // Any other code holding the same public static lock is held off while the load decision
        // runs.
        synchronized (MONITOR_1) {
            showOrRunLoadingThread();
        }
    }

    private void runLoadingThread() {
        // The thread is named after the file, and its looper runs both getPdfRunnable and the
        // low-space message.
        HandlerThread ht = new HandlerThread(filePdfNameStr);
        ht.start();
        // Only the low-space code is handled; it switches to the UI thread, stops the progress
        // poller and shows a dialog whose only button closes it.
        handler = new Handler(ht.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == PERMISSION_WRITE_EXTERNAL_STORAGE) {
                    try {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loadPdfProgress = findViewById(R.id.loadPdfProgress);
                                if (loadPdfProgress != null) {
                                    loadPdfProgress.setVisibility(View.GONE);
                                }
                                if (loadPdfTimer != null) {
                                    loadPdfTimer.cancel();
                                    loadPdfTimer = null;
                                }
                                String msg = getString(R.string.insufficient_memory);
                                Dialog alertDialog = AlertDialogBuilder.instance.buildWithPositive(activity, getString(R.string.memory_check), msg, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });
                                alertDialog.setCanceledOnTouchOutside(false);
                                alertDialog.show();
                            }
                        });
                    } catch (Exception e) {
                        Logger2.error(TAG, "Exception!!!", e);
                    }
                }
            }
        };
        // handler is assigned before the post, so the runnable can already send the low-space
        // message through it.
        handler.post(getPdfRunnable);
        loadPdfProgress = findViewById(R.id.loadPdfProgress);
        loadPdfProgress.setVisibility(View.VISIBLE);
        getPdfLoadProgress(filePdfNameStr);
    }

    /**
     * Encodes the shown drawable as JPEG at quality 100 into the app pictures folder, then asks
     * MediaStore.insertImage to add that file to the gallery, using the file name as title and
     * description.
     */
    private void saveImageToGallery() {
        FileOutputStream fos = null;
        try {

            if (zoomImage2 == null) {
                return;
            }

            Bitmap bmp = drawableToBitmap(zoomImage2.getDrawable());
            File file = getFile();
            fos = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            //add image to gallery
            MediaStore.Images.Media.insertImage(getContentResolver(), file.getAbsolutePath(), file.getName(), file.getName());
            String strMsg = getString(R.string.saved_to_gallery);
            AGActionBarActivity.showToast(strMsg);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            String strMsg = getString(R.string.something_went_wrong);
            AGActionBarActivity.showToast(strMsg);
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Creates a MediaStore image entry, writes the shown picture into it as JPEG, and offers its
     * content URI through a share chooser with read permission granted to the receiving app.
     */
    private void shareImage() {
        OutputStream imageOutStream = null;
        if (zoomImage2 == null) {
            return;
        }
        try {
            Bitmap bmp = drawableToBitmap(zoomImage2.getDrawable());
            ContentValues values;
            values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "shared_image_" + BitmapDecoder.uniqueSuffix());
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");

            Uri uri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            // If the insert returned no URI, opening the stream throws and the catch shows the
            // error toast.
            imageOutStream = getContentResolver().openOutputStream(uri);

            bmp.compress(Bitmap.CompressFormat.JPEG, 100, imageOutStream);

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("image/jpeg");
            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_image_title));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(Intent.createChooser(shareIntent, getString(R.string.share_with_others)));
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            String strMsg = getString(R.string.something_went_wrong);
            AGActionBarActivity.showToast(strMsg);
        } finally {
            if (imageOutStream != null) {
                try {
                    imageOutStream.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Renders page lastImageIndex into a bitmap three times the page size, so a 612 x 792 page
     * becomes 1836 x 2376, painted white first because PDF rendering leaves the background
     * transparent.
     */
    private void showPdfPage() {
        if (renderer == null) {
            return;
        }
        PdfRenderer.Page page = renderer.openPage(lastImageIndex);
        Bitmap bmp = Bitmap.createBitmap((int) (1.0f * page.getWidth()), (int) (1.0f * page.getHeight()), Bitmap.Config.ARGB_8888);
        try {
            // render at a larger scale, with a little loss of quality
            Matrix matrix = new Matrix();
            float scale = 3.0f;
            matrix.setScale(scale, scale);
            Bitmap tmpBmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
            bmp.recycle();
            bmp = tmpBmp;

            Canvas cnvs = new Canvas(bmp);
            cnvs.drawColor(Color.WHITE);
            cnvs.drawBitmap(bmp, 0, 0, null);
            page.render(bmp, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            if (zoomImage2 != null) {
                zoomImage2.setImageBitmap(bmp);
            }
            // PdfRenderer allows only one open page at a time, so the page must be closed before
            // another can be opened.
            page.close();
            if (renderer.getPageCount() > 1) {
                // Shows a one-based counter, such as "2 / 5" for index 1 of five pages; a single
                // page hides the counter and the arrows instead.
                String txtPage = "" + (lastImageIndex + 1) + " / " + renderer.getPageCount();
                page_nbr_TV.setText(txtPage);
                page_nbr_TV.setShadowLayer(10.0f, 5.0f, 5.0f, getResources().getColor(R.color.color_black));
            } else {
                page_nbr_TV.setVisibility(View.GONE);
                prevButton.setVisibility(View.GONE);
                nextButton.setVisibility(View.GONE);
            }
            page_nbr_TV.invalidate();
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
    }

    private void updatePdf() {
        if (renderer == null) {
            return;
        }
        lastImgHeight = lastImgWidth = 0;

        // Wraps the index at both ends; with 3 pages, 3 becomes 0 and -1 becomes 2.
        if (lastImageIndex >= renderer.getPageCount()) {
            lastImageIndex = 0;
        } else
            lastImageIndex = (lastImageIndex < 0) ? renderer.getPageCount() - 1 : lastImageIndex;

        showPdfPage();
    }

    public void checkYourself(View view) {
    }

    public void closePdf(View view) {
        // Closes the screen the same way as the system back key.
        this.onBackPressed();
    }

    public void nextButtonClick(View view) {
        // Only moves the index; putting it back into range and drawing the page are done by
        // updatePdf.
        lastImageIndex++;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant runs the action tied to that request code and returns. A denial, or an empty
        // result array, ends in the no_permission toast, and unknown codes are ignored.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        String strMsg;
        if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveImageToGallery();
                return;
            }
        } else if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_SHARE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                shareImage();
                return;
            }
        } else {
            return;
        }
        strMsg = getResources().getString(R.string.no_permission);
        AGActionBarActivity.showToast(strMsg);

    }

    public void prevButtonClick(View view) {
        // Only moves the index; it may go negative, and updatePdf wraps it to the last page.
        lastImageIndex--;
    }

    public void saveImageToGallery(View view) {
        try {

            // From API 23 the storage permission is checked at run time; when it is missing, the
            // save continues in onRequestPermissionsResult after the user answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
                    return;
                } else {
                    saveImageToGallery();
                }
            } else {
                saveImageToGallery();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            String strMsg = getString(R.string.something_went_wrong);
            AGActionBarActivity.showToast(strMsg);
        }
    }

    public void shareImage(View view) {
        try {

            // Same permission flow as saving, but with the share request code, so a grant goes on
            // to shareImage().
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE_FOR_SHARE);
                    return;
                } else {
                    shareImage();
                }
            } else {
                shareImage();
            }
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
            String strMsg = getString(R.string.something_went_wrong);
            AGActionBarActivity.showToast(strMsg);
        }
    }

    public void shareHotel(View view) {
    }

    public void showOnMapOrAnimation(View view) {
    }
}
