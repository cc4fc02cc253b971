/*
 * Downloads one image described by an ImageRequest on a background thread, decodes it into a
 * Drawable, and applies it to views on the UI thread. doInBackground picks one of three download
 * paths from the request flags, and two of them retry a fixed fallback host when the first attempt
 * fails. downloadImage is the path that saves into the REST image cache before decoding. The
 * request field is the shared state: it is set in doInBackground, read by onPostExecute, and then
 * cleared. On failure onPostExecute reports the URL instead of showing an image.
 */
package app.imageloader;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;

import com.cyrotia.audioguide.data.providers.RemoteUrlAccessProvider;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import imagerequest.ImageRequest;
import logging.Logger2;
import app.state.AppState;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import javax.net.ssl.SSLHandshakeException;

/**
 * Raw AsyncTask: execute must be given an ImageRequest array, because doInBackground casts its
 * arguments to that type and uses only element 0.
 */
public final class ImageDownloadTask extends AsyncTask {
    private static final String TAG = "ImgDowAsyncTask";

    /**
     * Null until doInBackground runs and null again after onPostExecute finishes, so it is only
     * meaningful between those two calls.
     */
    public ImageRequest request = null;

    public ImageDownloadTask() {
    }

    @Override
    public final Object doInBackground(Object[] objects) {
        // Passing anything other than an ImageRequest[] throws ClassCastException here, before any
        // download starts.
        request = ((ImageRequest[]) objects)[0];
        Drawable image = null;
        // Three paths: media cache with marker updates goes through downloadImage with no retry;
        // media cache without marker updates saves into the media path with a fallback; otherwise
        // the image is streamed straight into the decoder with timeouts and a fallback.
        if (request.useMediaCache) {
            if (request.updatesMarker) {
                try {
                    // With secure set to true the URL is used unchanged, and any exception leaves
                    // image null, which onPostExecute treats as not found.
                    image = downloadImage(request, true);
                } catch (SSLHandshakeException e) {
                    Logger2.error(TAG, "Exception!!! TLS handshake failed", e);
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!!!", e);
                }
            } else {
                Objects.toString(request);
                InputStream in = null;
                try {
                    URL url = new URL(request.getUrl());
                    in = url.openStream();
                    String cachePath = RemoteUrlAccessProvider.getMediaPath(request.path);
                    String filename = request.path;
                    // Keeps only the last path segment, e.g. "tours/city/pic.jpg" becomes
                    // "pic.jpg". A path whose only slash is at index 0, such as "/pic.jpg", is
                    // left as is because the test is > 0.
                    int pathsep = filename.lastIndexOf("/");
                    if (pathsep > 0)
                        filename = filename.substring(pathsep + 1);
                    // The network stream is written to disk first and decoding reads the saved
                    // file. A null file means the file could not be created, and control drops to
                    // the fallback below.
                    File f = BitmapDecoder.saveToFile(in, cachePath, filename);
                    if (f != null) {
                        InputStream stream = new FileInputStream(f);
                        image = BitmapDecoder.decodeDrawable(request.path, stream, 0, 0);
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Logger2.error(TAG, "On close stream", e);
                            }
                        }
                        // Only a successful save and decode returns early. A failed save or any
                        // exception continues to the fallback download.
                        return image;
                    } else {
                        Logger2.warn(TAG, "Failed to create file " + cachePath + File.separator + filename);
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!", e);
                }
                // Fallback fetches the provider's temp name from a fixed base URL and saves it
                // under that temp name in the same media path.
                String tempName = RemoteUrlAccessProvider.getTempName(request.path);
                try {
                    URL url = new URL("https://files.example/pub/" + tempName);
                    in = url.openStream();
                    String cachePath = RemoteUrlAccessProvider.getMediaPath(request.path);
                    File f = BitmapDecoder.saveToFile(in, cachePath, tempName);
                    if (f == null) {
                        Logger2.warn(TAG, "Failed to create file " + cachePath + File.separator + tempName);
                    } else {
                        InputStream stream = new FileInputStream(f);
                        image = BitmapDecoder.decodeDrawable(request.path, stream, 0, 0);
                        if (in != null) {
                            try {
                                in.close();
                            } catch (IOException e) {
                                Logger2.error(TAG, "On close stream 2", e);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger2.error(TAG, "Exception!", e);
                }
            }

        } else { // old fashion
            // Legacy path: the response stream goes straight into the decoder and nothing is saved
            // to disk.
            InputStream in = null;
            HttpURLConnection connection = null;
            try {
                URL url = new URL(request.getUrl());
                connection = (HttpURLConnection) url.openConnection();
                // Allows 10 seconds to connect and 15 seconds between reads; the fallback below
                // uses shorter limits.
                connection.setConnectTimeout(10 * 1000);
                connection.setReadTimeout(15 * 1000);

                in = connection.getInputStream();
                // Once a stream is open the method returns whatever the decoder yields, even null,
                // so a decode that returns null without throwing never reaches the fallback. The
                // finally block still closes and disconnects before the return completes.
                if (in != null) {
                    image = BitmapDecoder.decodeDrawable(request.path, in, 0, 0);
                    return image;
                }
            } catch (SocketTimeoutException e) {
                // A timeout returns null without trying the fallback. Setting in and connection to
                // null afterwards stops the finally block from closing them a second time.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        Logger2.error(TAG, "On close stream", e1);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                in = null;
                connection = null;
                // timeouts skip the fallback
                return image;
            } catch (ConnectException e) {
                // A refused connection is handled like a timeout: resources are released and null
                // is returned without a fallback attempt.
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e1) {
                        Logger2.error(TAG, "On close stream", e1);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
                in = null;
                connection = null;
                // refused connections skip the fallback
                return image;
            } catch (Exception e) {
                // Other failures, such as a malformed URL, an HTTP error status raised by
                // getInputStream, or a decoder exception, are logged and fall through to the
                // fallback once finally has cleaned up.
                Logger2.error(TAG, "Exception!!!", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Logger2.error(TAG, "On close stream", e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }

            // fallback
            String tempName = RemoteUrlAccessProvider.getTempName(request.path);
            try {
                URL url = new URL("https://files.example/pub/" + tempName);
                connection = (HttpURLConnection) url.openConnection();
                // Fallback limits are 5 seconds to connect and 10 seconds to read. If this also
                // fails, image stays null and is returned at the end.
                connection.setConnectTimeout(5 * 1000);
                connection.setReadTimeout(10 * 1000);

                in = connection.getInputStream();
                if (in != null) {
                    image = BitmapDecoder.decodeDrawable(request.path, in, 0, 0);
                }
            } catch (Exception e) {
                Logger2.error(TAG, "Exception", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Logger2.error(TAG, "On close stream", e);
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return image;
    }

    /**
     * When secure is false, String.replace turns every "https" occurrence in the URL into "http".
     * The image is saved under storage/RESTImageCache/<directory part of path>/<last segment>,
     * e.g. "a/b/c.png" gives folder ".../RESTImageCache/a/b" and file "c.png".
     */
    public final Drawable downloadImage(ImageRequest request, boolean secure) throws Exception {
        final String url = request.getUrl();
        final String uri = secure ? url : url.replace("https", "http");
        URL u = new URL(uri);
        final InputStream in = u.openStream();

        String cachePath = request.path;
        int pathsep = cachePath.lastIndexOf("/");
        // A path with no slash after index 0, e.g. "c.png", uses the whole path as both the
        // subfolder name and the file name.
        String cacheFolder = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + (pathsep > 0 ? cachePath.substring(0, pathsep) : cachePath);
        String cacheFile = pathsep > 0 ? request.path.substring(pathsep + 1) : request.path;

        if (cachePath.isEmpty()) {
            if (request.fallbackUrl != null) {
                cacheFolder = AppState.getStoragePath() + File.separator + "RESTImageCache";
                pathsep = request.fallbackUrl.lastIndexOf("/");
                cacheFile = request.fallbackUrl.substring(pathsep + 1);
            }
        }

        File f = BitmapDecoder.saveToFile(in, cacheFolder, cacheFile);
        // A null return tells doInBackground the download failed.
        if (f == null) {
            Logger2.warn(TAG, "Exception!!! Failed to create file " + cacheFolder + File.separator + cacheFile);
            return null;
        }
        InputStream stream = new FileInputStream(f);
        // Decodes from the saved file rather than the network stream, so the cached copy and the
        // displayed image match.
        final Drawable image = BitmapDecoder.decodeDrawable(request.path, stream, 0, 0);

        if (in != null) {
            try {
                in.close();
            } catch (IOException e) {
                Logger2.error(TAG, "Exception!!! On close stream", e);
            }
        }

        return image;
    }

    /**
     * Runs on the UI thread with the Drawable (or null) returned by doInBackground.
     */
    @Override
    public final void onPostExecute(Object o) {
        Drawable image = (Drawable)o;
        Objects.toString(image);
        if (image != null) {
            if (request.imageView != null) {
                // A request with a fallbackUrl that is not marked asBackground shows the image as
                // the view's background and sets the height to keep the aspect ratio. Example:
                // intrinsic 300 wide by 600 high gives koef 2.0, so a 400-pixel-wide view becomes
                // 800 high. A view not yet laid out has width 0 and so gets height 0.
                if (request.fallbackUrl != null && !request.asBackground) {
                    final View view = request.imageView;
                    view.setBackground(image);
                    float koef = image.getIntrinsicHeight() / (float) image.getIntrinsicWidth();
                    float newHeight = koef * request.imageView.getWidth();
                    request.imageView.getLayoutParams().height = (int)newHeight;
                } else {
                    request.imageView.setImageDrawable(image);
                    // The keyed "loaded" marker is written only when the view already carries a
                    // plain tag.
                    if (request.imageView.getTag() != null) {
                        try {
                            request.imageView.setTag(R.integer.load_image_number, "loaded");
                        } catch (Exception e) {
                            Logger2.error(TAG, "Exception!", e);
                        }
                    }
                    request.imageView.invalidate();
                }


                if (request.cache != null) {
                    // The cache key uses the same last-segment trimming as the download, so
                    // "a/b/c.png" is stored as "c.png".
                    int pathsep = request.path.lastIndexOf("/");
                    String filename = pathsep > 0 ? request.path.substring(pathsep + 1) : request.path;
                    request.cache.put(filename, image);
                }

                // A city marker takes precedence; a country marker is updated only when city is
                // null.
                if (request.mapView != null && request.updatesMarker) {
                    if (request.city == null) {
                        if (request.country != null) request.mapView.updateCountryMarker(request.country);
                    } else {
                        request.mapView.updateCityMarker(request.city);
                    }
                }
            } else {
                // Without an imageView the image goes to backgroundView if one is set. This branch
                // does not put the image into the cache.
                if (request.backgroundView != null) {
                    final View view = request.backgroundView;
                    view.setBackground(image);
                    if (request.mapView != null && request.updatesMarker) {
                        if (request.city == null) {
                            if (request.country != null) request.mapView.updateCountryMarker(request.country);
                        } else {
                            request.mapView.updateCityMarker(request.city);
                        }
                    }
                }
            }
        } else {
            // A failed load reports the request URL under "FileNotFound". The view is marked
            // "exception" only when there is no fallbackUrl.
            HashMap<String, String> json = new HashMap<>();
            json.put("FileNotFound", request.getUrl());
            AGActionBarActivity.postJson(json);
            if (request.imageView != null && request.fallbackUrl == null) {
                if (request.imageView.getTag() != null) {
                    try {
                        request.imageView.setTag(R.integer.load_image_number, "exception");
                    } catch (Exception e) {
                        Logger2.error(TAG, "Exception!", e);
                    }
                }
                request.imageView.invalidate();
            }
        }
        // Releases the view references and the request so the finished task no longer holds onto
        // them.
        request.imageView = null;
        request.backgroundView = null;
        request = null;
    }
}
