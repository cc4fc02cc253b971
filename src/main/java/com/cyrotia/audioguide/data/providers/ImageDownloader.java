/*
 * Fetches one image on a worker thread and hands the result to views on the UI thread. run() calls
 * downloadImage, which first opens the request URL. When saveInREST is set, that first download is
 * written into a cache folder under app storage and decoded from there. If opening the first URL
 * throws, or gives no stream, a second fixed host is tried under a temporary name from
 * RemoteUrlAccessProvider. The drawable, or substDrawable when the result is null, is posted
 * through the activity to fill imageView or pictureView and an underlined caption; when both are
 * null, a visible container is hidden instead.
 */
package com.cyrotia.audioguide.data.providers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.HandlerThread;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;

import app.imageloader.BitmapDecoder;
import app.state.AppState;
import com.cyrotia.audioguide.data.AppData;
import logging.Logger2;
import imagerequest.ImageRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Objects;

public class ImageDownloader implements Runnable {

    private static final String TAG = "ImageDownloader";

    private final Activity activity;
    /**
     * When true, the first download is copied into the RESTImageCache folder and decoded from the
     * saved file rather than straight from the network stream; the fallback download ignores this
     * flag.
     */
    private final boolean saveInREST;
    /**
     * Quit at the end of run(), so a thread passed here is stopped after this one image.
     */
    private final HandlerThread handlerThread;
    private final ImageRequest remoteImageInfo;
    /**
     * Shown in place of a failed download; stays null with the four-argument constructor, and then
     * a failed download hides the container instead.
     */
    private Drawable substDrawable;

    public ImageDownloader(HandlerThread handlerThread, ImageRequest remoteImageInfo, Activity activity, boolean saveInREST) {
        this.handlerThread = handlerThread;
        this.remoteImageInfo = remoteImageInfo;
        this.activity = activity;
        this.saveInREST = saveInREST;
    }

    public ImageDownloader(HandlerThread handlerThread, ImageRequest remoteImageInfo, Activity activity,
                           boolean saveInREST, Drawable substDrawable) {

        this.handlerThread = handlerThread;
        this.remoteImageInfo = remoteImageInfo;
        this.activity = activity;
        this.saveInREST = saveInREST;
        this.substDrawable = substDrawable;
    }

    /**
     * Returns null when both sources fail. A null from the decoder or from saveStream on the first
     * path is returned as is, with no attempt at the fallback host.
     */
    private Drawable downloadImage(ImageRequest remoteImageInfo) {

        Objects.toString(remoteImageInfo);

        try {
            // try to get by original URL
            URL url = new URL(remoteImageInfo.getUrl());
            InputStream in = url.openStream();
            if (in != null) {

                Drawable drawable;

                if (saveInREST) {


                    String dirPath = AppState.getStoragePath() + File.separator + "RESTImageCache";

                    String fileName;

                    // Keeps the part after the last slash, e.g. "tours/a/pic.jpg" becomes
                    // "pic.jpg"; with no slash (-1) the whole name is used, and a name starting
                    // with "/" (j = 0) is also kept whole, slash included, because the test is j >
                    // 0.
                    int j = remoteImageInfo.name.lastIndexOf("/");
                    if (j > 0) {
                        fileName = remoteImageInfo.name.substring(j + 1);
                    } else {
                        fileName = remoteImageInfo.name;
                    }

                    // saveStream reads the network stream; decoding then opens the saved file, so
                    // the image comes from the cached copy and a null file gives a null drawable.
                    File file = BitmapDecoder.saveStream(in, dirPath, fileName);
                    if (file != null) {
                        drawable = BitmapDecoder.decode(remoteImageInfo.name, new FileInputStream(file), 0, 0);
                    } else {
                        drawable = null;
                    }

                } else {
                    drawable = BitmapDecoder.decode(remoteImageInfo.name, in, 0, 0);
                }

                // Reached by both branches, so the network stream is closed whether it was decoded
                // directly or saved to disk first.
                try {
                    in.close();
                } catch (IOException e) {
                    Logger2.log(TAG, "On close stream", e);
                }
                return drawable;
            }

        } catch (MalformedURLException e) {
            Logger2.log(TAG, "Invalid URL format", e);

        } catch (FileNotFoundException e) {
            Logger2.log(TAG, "File not found on URL " + remoteImageInfo.getUrl(), e);

        } catch (IOException e) {
            Logger2.log(TAG, "Failed to open stream on URL " + remoteImageInfo.name, e);

        }


        // fall back to the published copy under its temporary name
        String name = RemoteUrlAccessProvider.getTempName(remoteImageInfo.name);

        try {
            URL url = new URL("https://tours.example/pub/" + name);
            InputStream in = url.openStream();
            if (in == null) return null;

            Drawable drawable = BitmapDecoder.decode(remoteImageInfo.name, in, 0, 0);
            try {
                in.close();
            } catch (IOException e) {
                Logger2.log(TAG, "On close stream 2", e);
            }
            return drawable;

        } catch (MalformedURLException e) {
            Logger2.log(TAG, "Invalid URL format", e);

        } catch (FileNotFoundException e) {
            Logger2.log(TAG, "File not found on URL https://tours.example/pub/" + name, e);

        } catch (IOException e) {
            Logger2.log(TAG, "Failed to open stream on URL " + name, e);

        }

        return null;
    }

    @Override
    public void run() {

        final Drawable drawable = downloadImage(remoteImageInfo);

        Objects.toString(remoteImageInfo);
        Objects.toString(drawable);

        // Failure path: nothing to show, not even a substitute image.
        if (drawable == null && substDrawable == null) {

            // The URL is reported only for requests without an imageView.
            if (remoteImageInfo.imageView == null) {
                AppData.reportUrlNotFoundOnServer(remoteImageInfo.getUrl());
            }

            // Only a container that is currently visible is hidden; with a null activity no UI
            // change is made at all.
            if (remoteImageInfo.containerView != null && remoteImageInfo.containerView.getVisibility() == View.VISIBLE) {

                final View view = remoteImageInfo.containerView;
                if (activity != null) {
                    Runnable runnable1 = new Runnable() {
                        @Override
                        public void run() {
                            try {
                                view.setVisibility(View.GONE);
                                view.invalidate();

                            } catch (Exception e) {
                                Logger2.log(TAG, "Exception!!!", e);
                            }
                        }
                    };
                    activity.runOnUiThread(runnable1);
                }
            }

        } else {

            if (activity != null) {

                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (remoteImageInfo != null) {

                            try {

                                    // The else branch below runs only when substDrawable is
                                    // non-null, since run() got here because at least one of the
                                    // two is set.
                                    if (drawable != null) {

                                        if (remoteImageInfo.imageView != null) {
                                            remoteImageInfo.imageView.setImageDrawable(drawable);
                                            if (remoteImageInfo.captionView != null) {
                                                // The underline spans the whole caption; a
                                                // captionSize of zero or less leaves the view's text
                                                // size unchanged.
                                                SpannableString content = new SpannableString(remoteImageInfo.caption);
                                                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                                                remoteImageInfo.captionView.setText(content);
                                                if (remoteImageInfo.captionSize > 0)
                                                    remoteImageInfo.captionView.setTextSize(remoteImageInfo.captionSize);
                                            }

                                            View view = remoteImageInfo.containerView;
                                            // Shows a container that was hidden before, e.g. by an
                                            // earlier failed load for the same request.
                                            if (view != null && view.getVisibility() == View.GONE) {
                                                view.setVisibility(View.VISIBLE);
                                                view.invalidate();
                                            }
                                        } else {
                                            // pictureView is used when there is no imageView, and
                                            // no caption is set on this path.
                                            remoteImageInfo.pictureView.setImageDrawable(drawable);
                                        }

                                    } else {

                                        // Same steps as the success branch, but with the
                                        // substitute drawable.
                                        if (remoteImageInfo.imageView != null) {
                                            remoteImageInfo.imageView.setImageDrawable(substDrawable);
                                            if (remoteImageInfo.captionView != null) {
                                                SpannableString content = new SpannableString(remoteImageInfo.caption);
                                                content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
                                                remoteImageInfo.captionView.setText(content);
                                                if (remoteImageInfo.captionSize > 0)
                                                    remoteImageInfo.captionView.setTextSize(remoteImageInfo.captionSize);
                                            }

                                            View view = remoteImageInfo.containerView;
                                            if (view != null && view.getVisibility() == View.GONE) {
                                                view.setVisibility(View.VISIBLE);
                                                view.invalidate();
                                            }
                                        } else {
                                            remoteImageInfo.pictureView.setImageDrawable(substDrawable);
                                        }
                                    }

                            } catch (Exception e) {
                                // Any exception while updating views, such as a null pictureView,
                                // is logged here and the UI thread goes on.
                                Logger2.log(TAG, "Exception!!!", e);
                            }
                        }
                    }
                };
                activity.runOnUiThread(runnable);
            }
        }

        // Runs on both paths after any UI work has been posted; that work runs on the UI thread,
        // so quitting this thread does not cancel it.
        handlerThread.quit();
    }
}
