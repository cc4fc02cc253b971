/*
 * Resolves media files for the audio guide by looking in on-device storage folders first and then
 * opening them from a fixed media host, while its static helpers start background image loads into
 * Android widgets. Cache lookups all go through getMediaFile, which is handed a folder chosen by
 * getMediaPath or the RESTImageCache root. Remote paths come from getMediaRemoteUrl, which reads
 * the same AppData container collections in the same order as getMediaPath, so a file's local
 * folder and remote path agree. When both cache and network fail, getInputStream(type, url, isHd)
 * hands the request to the next provider in the chain. Most loader methods check the connection
 * and the server's not-found list before starting any download.
 */
package com.cyrotia.audioguide.data.providers;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceType;
import com.cyrotia.audioguide.data.places.City;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.ui.components.hotels.ChooseDestinationMapView;

import app.ui.support.Country;
import app.imageloader.ImageDownloadTask;
import imagerequest.CachedMediaStream;
import imagerequest.ImageRequest;
import logging.Logger2;
import app.settings.AppPreferences;
import app.state.AppState;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Chain link for resources held on the remote media server or in local copies of them; the
 * inherited next field is used when this link cannot supply a stream.
 */
public class RemoteUrlAccessProvider extends AbstractAccessProviderChain {

    private static final String TAG = "RemoteUrlAccessProvider";

    /**
     * Each call creates its own HandlerThread and posts an ImageDownloader to that thread's
     * looper, so the download runs off the caller's thread; the thread object travels with the
     * request. This overload starts the load without the connection or not-found checks done by
     * the four-argument form.
     */
    public static void loadDrawableIntoCacheAndImageSwitcher(String station, ImageSwitcher imageWidget, Activity activity, boolean isHD, String prefix, TextView cityLabelWidget, View splashView, float startAlpha) {
        ImageRequest imageRequest = new ImageRequest(imageWidget, station, prefix, cityLabelWidget, splashView, startAlpha);

        // The random UUID only keeps thread names distinct between concurrent loads.
        HandlerThread handlerThread = new HandlerThread("HandlerThread_random_" + UUID.randomUUID().toString());
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new ImageDownloader(handlerThread, imageRequest, activity, isHD));
    }

    /**
     * Returns false when nothing was started, either because the connection check fails or because
     * the request's URL is already recorded as missing on the server; true means an
     * ImageDownloader was posted to a new background thread.
     */
    public static boolean loadDrawableIntoCacheAndImageView(String station, ImageView imageWidget, Activity activity, boolean isHD) {

        if(!AppState.isConnectionUsable()) return false; // stop loading data. No rights!
        ImageRequest imageRequest = new ImageRequest(imageWidget, station);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return false;
        }
        HandlerThread handlerThread = new HandlerThread("HandlerThread_random_" + UUID.randomUUID().toString());
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new ImageDownloader(handlerThread, imageRequest, activity, isHD));
        return true;
    }

    /**
     * Searches several places for a readable regular file and returns the first match or null. The
     * name is first cut to its last path segment, so "a/b/pic.jpg" becomes "pic.jpg"; a name whose
     * only slash is at index 0 is kept as is. The order is the given folder, the RESTImageCache
     * root, the given folder with the temp name, then, only for folders under RESTImageCache, a
     * node or poi temp subfolder and the cache root again.
     */
    public static File getMediaFile(String fileName, String path) throws FileNotFoundException {
        int dotPos = fileName.lastIndexOf("/");
        if (dotPos > 0)
            fileName = fileName.substring(dotPos + 1);

        File mediaFile = new File(path + File.separator + fileName);
        if (mediaFile.exists() && !mediaFile.isDirectory() && mediaFile.canRead()) {
            return mediaFile;
        }

        String cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache";
        File mediaFile2 = new File(cachePath + File.separator + fileName);
        if (mediaFile2.exists() && !mediaFile2.isDirectory() && mediaFile2.canRead()) {
            return mediaFile2;
        }

        String tempName = getTempName(fileName);

        mediaFile = new File(path + File.separator + tempName);
        if (mediaFile.exists() && !mediaFile.isDirectory() && mediaFile.canRead()) {
            return mediaFile;
        }

        // For a cache folder such as ".../RESTImageCache/node/7" the candidate becomes that folder
        // plus "node/1/temp/pic.jpg"; folders naming neither node nor poi end the search with
        // null.
        if (path.contains("RESTImageCache")) {
            if (path.contains("node")) {
                path = path + File.separator + "node" + File.separator + "1" + File.separator + "temp" + File.separator + fileName;
            } else if (path.contains("poi")) {
                path = path + File.separator + "poi" + File.separator + "1" + File.separator + "temp" + File.separator + fileName;
            } else {
                return null;
            }

            File mediaFile3 = new File(path);
            if (mediaFile3.exists() && !mediaFile3.isDirectory() && mediaFile3.canRead()) {
                return mediaFile3;
            }

            cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache";
            File mediaFile4 = new File(cachePath + File.separator + fileName);
            if (mediaFile4.exists() && !mediaFile4.isDirectory() && mediaFile4.canRead()) {
                return mediaFile4;
            }
        }

        return null;
    }

    /**
     * Deletes depth-first because File.delete removes a directory only when it is empty; listFiles
     * returns null for plain files, which ends the recursion.
     */
    private void deleteDir(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File child : files)
                deleteDir(child);
        }
        dir.delete();
    }

    /**
     * Serves a city image from its own folder under RESTImageCache, named by the name's directory
     * part, or by the whole name when it has no slash past index 0. A missing folder, or one with
     * no usable file, yields a CachedMediaStream rather than null.
     */
    public InputStream getInputStreamFromCityImageAvailableInCache(String fileName) {
        String cachePath;
        int dotPos = fileName.lastIndexOf("/");
        if (dotPos > 0) {
            cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName.substring(0, dotPos);
        } else {
            cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + fileName;
        }
        try {

            File destDir = new File(cachePath);
            if (!destDir.exists()) {
                return new CachedMediaStream();
            }

            String cachedImage = null;
            File fileData[] = destDir.listFiles();
            // Takes the first regular file; for a request containing "tablet" only file names
            // containing "tablet" qualify, so phone and tablet variants can share one folder.
            for (int i = 0; i < fileData.length; i++) {
                if (!fileData[i].isDirectory()) {
                    boolean isTablet = fileName.contains("tablet");
                    if (isTablet && !fileData[i].getName().contains("tablet")) continue;
                    cachedImage = fileData[i].getName();
                    break;
                }
            }

            // The folder holds one version of the image: if the stored file name is not part of
            // the requested name, the whole folder is removed. For example, a request for
            // "img/city_v2.jpg" with "city_v1.jpg" stored wipes the folder and returns a
            // CachedMediaStream.
            if (cachedImage != null && !fileName.contains(cachedImage)) {
                deleteDir(destDir);
                return new CachedMediaStream();
            }

            if (cachedImage == null) {
                return new CachedMediaStream();
            }

            File mediaFile = getMediaFile(cachedImage, cachePath);
            if (mediaFile != null) {
                return new FileInputStream(mediaFile);
            }

        } catch (FileNotFoundException e) {
            Logger2.error(TAG, "File not found: " + cachePath, e);
        }

        InputStream inputStream = new CachedMediaStream();
        return inputStream;
    }

    /**
     * Without an ImageView this behaves like getInputStream(type, resourceName), cache then
     * network. With one, only the folder derived from the name under RESTImageCache is searched
     * and a miss yields a CachedMediaStream; a null or empty name yields null.
     */
    public InputStream getInputStreamFromImageCache(ResourceType type, String resourceName, ImageView callbackImageView) throws IOException {

        if (callbackImageView == null) {
            return getInputStream(type, resourceName);
        }

        if (!(resourceName == null || resourceName.isEmpty())) {

            String cachePath;
            int dotPos = resourceName.lastIndexOf("/");
            if (dotPos > 0) {
                cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + resourceName.substring(0, dotPos);
            } else {
                cachePath = AppState.getStoragePath() + File.separator + "RESTImageCache" + File.separator + resourceName;
            }
            try {
                // check if resource is available in cache
                File mediaFile = getMediaFile(resourceName, cachePath);
                if (mediaFile != null) {
                    return new FileInputStream(mediaFile);
                }
            } catch (FileNotFoundException e) {
                Logger2.error(TAG, "File not found: " + cachePath, e);
            }
            InputStream inputStream = new CachedMediaStream();
            return inputStream;
        }
        return null;
    }

    /**
     * Same as the eight-argument ImageSwitcher overload, but the ImageDownloader also receives
     * errorDrawable.
     */
    public static void loadDrawableIntoCacheAndImageSwitcher(String station, ImageSwitcher imageWidget, Activity activity, boolean isHD, String prefix, TextView cityLabelWidget, View splashView, float startAlpha, Drawable errorDrawable) {
        ImageRequest imageRequest = new ImageRequest(imageWidget, station, prefix, cityLabelWidget, splashView, startAlpha);

        HandlerThread handlerThread = new HandlerThread("HandlerThread_random_" + UUID.randomUUID().toString());
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new ImageDownloader(handlerThread, imageRequest, activity, isHD, errorDrawable));
    }

    /**
     * Returns the descriptor of a FileInputStream opened on the locally stored copy, or null when
     * no copy is found; no network access happens here.
     */
    @Override
    public FileDescriptor getFileDescriptor(ResourceType type, String resourceName) throws IOException {
        FileInputStream inputStream = getCachedFileInputStream(resourceName);
        if (inputStream != null) {
            FileDescriptor fd = inputStream.getFD();
            return fd;
        } else {
            return null;
        }
    }

    /**
     * Delegates to the three-argument form with isHd false.
     */
    @Override
    public InputStream getInputStream(ResourceType type, String resourceName) throws IOException {
        String url = resourceName;

        return getInputStream(type, url, false);
    }

    /**
     * Cache-only lookup in the folder getMediaPath picks for the name; a FileNotFoundException
     * from getMediaFile is logged and turned into null, the same as a plain miss.
     */
    private InputStream findFileInCache(String resourceName) {
        InputStream result;

        if (resourceName == null || resourceName.isEmpty()) return null;

        String cachePath = getMediaPath(resourceName);

        try {

            File mediaFile = getMediaFile(resourceName, cachePath);
            if (mediaFile != null) {
                result = new FileInputStream(mediaFile);
                return result;
            }

        } catch (FileNotFoundException e) {
            Logger2.error(TAG, "File not found: " + cachePath, e);
        }
        return null;
    }

    /**
     * The directory part is stripped before getMediaFile, but the folder is derived from the full
     * name, so "x/y/pic.jpg" is searched in getMediaPath("x/y/pic.jpg").
     */
    private FileInputStream getCachedFileInputStream(String resourceName) throws IOException {
        if (!(resourceName == null || resourceName.isEmpty())) {
            String fileName = resourceName;
            int dotPos = resourceName.lastIndexOf("/");
            if (dotPos > 0) {
                fileName = resourceName.substring(dotPos + 1);
            }

            File mediaFile = getMediaFile(fileName, getMediaPath(resourceName));
            FileInputStream result = null;
            if (mediaFile != null) {
                result = new FileInputStream(mediaFile);
            }
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Static variant: the cached copy first, otherwise a stream opened on the media host prefix
     * plus the path from getMediaRemoteUrl. Returns null for a null or empty name, for a name with
     * no mapping, and for any exception while opening the remote stream.
     */
    public static InputStream getInputStream2(String resourceName) throws IOException {
        InputStream result = null;
        if (!(resourceName == null || resourceName.isEmpty())) {
            String fileName = resourceName;
            int dotPos = resourceName.lastIndexOf("/");
            if (dotPos > 0) {
                fileName = resourceName.substring(dotPos + 1);
            }

            File mediaFile = getMediaFile(fileName, getMediaPath(resourceName));
            FileInputStream cachedStream = null;
            if (mediaFile != null) {
                cachedStream = new FileInputStream(mediaFile);
            }
            if (cachedStream != null) {
                return cachedStream;
            }

            try {
                String mediaRemoteUrl = getMediaRemoteUrl(resourceName);
                if (mediaRemoteUrl != null && !mediaRemoteUrl.isEmpty() && !mediaRemoteUrl.equals("null")) {
                    return new URL("https://media.example/pub/" + mediaRemoteUrl).openStream();
                }
                return result;
            } catch (java.lang.Exception ex) {
                Logger2.error(TAG, "Exception!!!", ex);
                return null;
            }
        }
        return null;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String resourceName, ImageView callbackImageView) throws IOException {

        if (callbackImageView == null) {
            return getInputStream(type, resourceName);
        }
        if (!(resourceName == null || resourceName.isEmpty())) {

            InputStream result = findFileInCache(resourceName);
            if (result != null) {
                return result;
            }
            result = new CachedMediaStream();
            return result;
        }
        return null;
    }

    /**
     * Four-argument ImageSwitcher loader with the same guards and return meaning as the ImageView
     * overload that takes an Activity.
     */
    public static boolean loadDrawableIntoCacheAndImageSwitcher(String station, ImageSwitcher imageWidget, Activity activity, boolean isHD) {
        if(!AppState.isConnectionUsable()) return false; // stop loading data. No rights!
        ImageRequest imageRequest = new ImageRequest(imageWidget, station);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return false;
        }
        HandlerThread handlerThread = new HandlerThread("HandlerThread_random_" + UUID.randomUUID().toString());
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new ImageDownloader(handlerThread, imageRequest, activity, isHD));
        return true;
    }

    @Override
    public InputStream getInputStream(ResourceType type, String url, boolean isHd) throws IOException {
        if (!(url == null || url.isEmpty())) {

            String cachePath = getMediaPath(url);

            File mediaFile = getMediaFile(url, cachePath);
            if (mediaFile != null) {
                return new FileInputStream(mediaFile);
            }

            if(!AppState.isConnectionUsable()) return null; // stop loading data. No rights!

            try {
                //always allow network access!!!
                StrictMode.ThreadPolicy threadPolicy = new StrictMode.ThreadPolicy.Builder()
                        .permitAll().build();
                StrictMode.ThreadPolicy oldThreadPolicy = StrictMode.getThreadPolicy();
                StrictMode.setThreadPolicy(threadPolicy);

                String mediaRemoteUrl = getMediaRemoteUrl(url);
                InputStream inputStream;
                if (mediaRemoteUrl == null) {
                    inputStream = new URL(url).openStream();
                } else {
                    inputStream = new URL("https://media.example/pub/" + mediaRemoteUrl).openStream();
                }

                if (inputStream == null) return null;

                return inputStream;

            } catch (java.lang.Exception ex) {
                Logger2.error(TAG, "Exception!!!", ex);
                // try open temp file
                try{
                    // getTempName swaps the url's last directory for "temp", so "a/b/pic.jpg" is
                    // tried as "a/temp/pic.jpg".
                    InputStream inputStream = new URL("https://media.example/pub/" + getTempName(url)).openStream();
                    return inputStream;
                }catch (java.lang.Exception e2) {
                    if (next != null) {
                        return next.getInputStream(type, url);
                    }
                    if (next != null) {
                        return next.getInputStream(type, url);
                    }
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Maps a file's last path segment to its path on the media host by checking the city,
     * city-language, hotel, hotel-language and city-ads collections in that order. The first
     * collection holding the name wins and its value is put in front of the name, so a value of
     * "c/12/" with "pic.jpg" gives "c/12/pic.jpg". Returns null when no container is loaded or no
     * collection has the name.
     */
    public static String getMediaRemoteUrl(String fileName) {
        int dotPos = fileName.lastIndexOf("/");
        if (dotPos > 0) {
            fileName = fileName.substring(dotPos + 1);
        }

        // get city data container
        AppData appData = AppData.getInstance();
        AppDataContainer container = appData.getContainer();
        if (container == null) {
            return null;
        }
        if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(fileName)) {
            return container.cityMediaUrls.get(fileName) + fileName;
        }
        if (container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(fileName)) {
            return container.cityLangMediaUrls.get(fileName) + fileName;
        }
        if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(fileName)) {
            return container.hotelMediaUrls.get(fileName) + fileName;
        }
        if (container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(fileName)) {
            return container.hotelLangMediaUrls.get(fileName) + fileName;
        }
        if (container.cityadsMediaUrls != null && container.cityadsMediaUrls.containsKey(fileName)) {
            return container.cityadsMediaUrls.get(fileName) + fileName;
        }
        return null;
    }

    /**
     * Picks the local folder using the same collection order as getMediaRemoteUrl. Each folder is
     * named after the current destination or hotel id from AppPreferences, plus the chosen
     * language for the two language collections, so a file in the hotel collection resolves to
     * storage/hotel_<hotel id>.
     */
    public static String getMediaPath(String fileName) {
        String path = null;
        String mediaName = fileName;
        int dotPos = fileName.lastIndexOf("/");
        if (dotPos > 0) {
            mediaName = fileName.substring(dotPos + 1);
        }

        AppDataContainer container = AppData.getInstance().getContainer();
        if (container != null) {
            // now we know the prefix – check the collection
            if (container.cityMediaUrls != null && container.cityMediaUrls.containsKey(mediaName)) {
                path = "city_" + AppPreferences.instance.getDestinationId();
            } else if (container.cityLangMediaUrls != null && container.cityLangMediaUrls.containsKey(mediaName)) {
                path = "city_" + AppPreferences.instance.getDestinationId() + "_" + AppPreferences.instance.getDestinationLanguage();
            } else if (container.hotelMediaUrls != null && container.hotelMediaUrls.containsKey(mediaName)) {
                path = "hotel_" + AppPreferences.instance.getHotelId();
            } else if (container.hotelLangMediaUrls != null && container.hotelLangMediaUrls.containsKey(mediaName)) {
                path = "hotel_" + AppPreferences.instance.getHotelId() + "_" + AppPreferences.instance.getHotelLanguage();
            } else if (container.cityadsMediaUrls != null && container.cityadsMediaUrls.containsKey(mediaName)) {
                path = "cityads_" + AppPreferences.instance.getDestinationId();
            }

            if (path != null) {
                path = AppState.getStoragePath() + File.separator + path;
            }
        }

        // Unmapped names, or no container at all, fall back to RESTImageCache plus the name's
        // directory part, so "img/5/pic.jpg" gives RESTImageCache/img/5; a name without a slash
        // past index 0 becomes a folder of its own name.
        if (path == null) {
            String prefix = "RESTImageCache";
            path = AppState.getStoragePath() + File.separator + prefix + File.separator;
            if (dotPos > 0) {
                path += fileName.substring(0, dotPos);
            } else {
                path += fileName;
            }
        }
        return path;
    }

    /**
     * These ImageView loaders run the request through ImageDownloadTask.execute instead of a
     * HandlerThread, and this one gives the map of error drawables to the ImageRequest. Returns
     * false without starting anything when the connection check fails or the URL is on the
     * not-found list.
     */
    public static boolean loadDrawableIntoCacheAndImageView(String station, ImageView imageWidget, Map<String, Drawable> errorDrawable) {
        if(!AppState.isConnectionUsable()) return false; // stop loading data. No rights!
        ImageRequest imageRequest = new ImageRequest(imageWidget, station, errorDrawable);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return false;
        }
        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
        return true;
    }

    public static boolean loadDrawableIntoCacheAndImageView(String station, ImageView imageWidget) {
        if(!AppState.isConnectionUsable()) return false; // stop loading data. No rights!
        ImageRequest imageRequest = new ImageRequest(imageWidget, station);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return false;
        }
        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
        return true;
    }

    /**
     * Starts a load with no connection or not-found check. hasRemoteAnchor chooses between the
     * host root and its pub path as the URL prefix given to the ImageRequest.
     */
    public static void loadDrawableOnBackground2(String station, LinearLayout layoutWidgetToHide, ImageView imageWidget, boolean isNiceStation, boolean isHD, boolean hasRemoteAnchor) {
        String prefix;
        if (!hasRemoteAnchor) {
            prefix = "https://media.example";
        } else {
            prefix  = "https://media.example/pub";
        }
        ImageRequest imageRequest = new ImageRequest(prefix, layoutWidgetToHide, imageWidget, station, isNiceStation, isHD);

        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
    }

    public static void loadDrawableOnBackground(String station, LinearLayout layoutWidgetToHide, ImageView imageWidget, boolean isNiceStation, boolean isHD, boolean hasRemoteAnchor) {
        if(!AppState.isConnectionUsable()) return; // stop loading data. No rights!
        String prefix;
        if (!hasRemoteAnchor) {
            prefix = "https://media.example";
        } else {
            prefix  = "https://media.example/pub";
        }
        ImageRequest imageRequest = new ImageRequest(prefix, layoutWidgetToHide, imageWidget, station, isNiceStation, isHD);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return;
        }

        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
    }

    /**
     * Same guards as the six-argument form; it also passes the map view, destination and country
     * into the request.
     */
    public static void loadDrawableOnBackground(String station, LinearLayout layoutWidgetToHide, ImageView imageWidget, boolean isNiceStation, boolean isHD, boolean hasRemoteAnchor, ChooseDestinationMapView mapWidget, City destination, Country country) {
        if(!AppState.isConnectionUsable()) return; // stop loading data. No rights!
        String prefix;
        if (!hasRemoteAnchor) {
            prefix = "https://media.example";
        } else {
            prefix  = "https://media.example/pub";
        }
        ImageRequest imageRequest = new ImageRequest(prefix, layoutWidgetToHide, imageWidget, station, isNiceStation, isHD, mapWidget, destination, country);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return;
        }

        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
    }

    public static void loadDrawableOnBackground(String station, ImageView imageWidget) {
        if(!AppState.isConnectionUsable()) return; // stop loading data. No rights!
        ImageRequest imageRequest = new ImageRequest(station, imageWidget);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return;
        }

        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
    }

    /**
     * Differs from loadDrawableOnBackground(station, imageWidget) only by the extra true passed to
     * the ImageRequest constructor; the download still goes through ImageDownloadTask.
     */
    public static void loadDrawableNotOnBackground(String station, ImageView imageWidget) {
        if(!AppState.isConnectionUsable()) return; // stop loading data. No rights!
        ImageRequest imageRequest = new ImageRequest(station, imageWidget, true);
        if(AppData.isNotFoundOnServer(imageRequest.getUrl())){
            return;
        }

        ImageDownloadTask loadTask = new ImageDownloadTask();
        loadTask.execute(imageRequest);
    }

    /**
     * Looks the file up by its last path segment in the RESTImageCache root and the other places
     * getMediaFile checks, returning null on a miss or on any exception.
     */
    public InputStream getInputStreamFromRESTForResourceAsIs(String fileUri) {
        String path = AppState.getStoragePath() + File.separator + "RESTImageCache";

        try {
            File mediaFile = getMediaFile(fileUri, path);
            if (mediaFile != null) {
                return new FileInputStream(mediaFile);
            }
        } catch (Exception e) {
            // file not in storage
        }
        return null;
    }

    /**
     * Swaps the directory just above the file for "temp": "city/12/pic.jpg" gives
     * "city/temp/pic.jpg". Names with fewer than two slashes past index 0, such as "12/pic.jpg",
     * come back unchanged.
     */
    public static String getTempName(String fileName) {
        int dotPos = fileName.lastIndexOf("/");
        if (dotPos > 0) {
            String fName = fileName.substring(dotPos + 1);
            String pathPart = fileName.substring(0, dotPos);
            dotPos = pathPart.lastIndexOf("/");
            if (dotPos > 0) {
                fileName = pathPart.substring(0, dotPos) + "/temp/" + fName;
            }
        }
        return fileName;
    }

    /**
     * Checks that the name parses as a URL and converts to a URI; any parse failure is printed and
     * yields the Uri of an empty string rather than null.
     */
    @Override
    public Uri getUri(ResourceType type, String resourceName) {
        URI uri = null;
        String url;
        try {
            uri = new URL(resourceName).toURI();
            url = uri.toString();
        } catch (MalformedURLException | URISyntaxException ex) {
            ex.printStackTrace();
            url = "";
        }
        return Uri.parse(url);
    }
}
