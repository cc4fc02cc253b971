/*
 * A process-wide holder of system services and device state for the app. It records first launch
 * in shared preferences and forwards headset, screen, connectivity, package-install and download
 * broadcasts, through inner receivers, to listener lists, the route controller or data helpers.
 * Activity lifecycle callbacks keep a count of resumed activities and the latest display metrics.
 * Static helpers resolve the storage directory and check connectivity through
 * AGApplication.instance, so they need the application to be created first.
 */
package app.state;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.DisplayMetrics;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.footprint.FootprintHelper;
import com.cyrotia.audioguide.data.questions.QuestionsHelper;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.mobile.LatLng;

import app.imageloader.BitmapDecoder;
import app.imageloader.LanguageUtils;
import app.player.RouteController;
import app.settings.AppPreferences;
import app.tts.SpeechSynthesizer;
import app.tts.TtsHelper;

import download.DownloadCompletedEvent;

import events2.ConnectionResult;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import logging.Logger2;

public final class AppState implements HeadsetListener, ScreenListener, Application.ActivityLifecycleCallbacks {
    /**
     * Set by AGApplication.onCreate, so getInstance() returns null before the application starts.
     */
    public volatile static AppState instance;
    public Context appContext;
    public DownloadManager downloadManager;
    /**
     * getLastLocation returns this field. fetchLastKnownLocation returns a fresh location without
     * storing it here.
     */
    public LatLng lastLocation;
    public boolean networkFlag;
    /**
     * The listener lists start as null. Each notify method skips a null list, so nothing is
     * notified until a list is assigned.
     */
    public ArrayList<NetworkListener> networkListeners;
    public ArrayList<Object> registeredObjects;
    public float scale;
    public PackageManager packageManager;
    public ArrayList<HeadsetListener> headsetListeners;
    public ArrayList<ScreenListener> screenListeners;
    public PowerManager powerManager;
    public LocationManager locationManager;
    public AppState.HeadsetReceiver headsetReceiver = new AppState.HeadsetReceiver();
    public AppState.ConnectivityReceiver connectivityReceiver = new AppState.ConnectivityReceiver();
    public AppState.ScreenReceiver screenReceiver = new AppState.ScreenReceiver();
    public AppState.PackageAddedReceiver packageReceiver = new AppState.PackageAddedReceiver();
    /**
     * Goes up in onActivityResumed and down in onActivityPaused. Network listeners are notified
     * only when it moves to 1 or back to 0.
     */
    public int activeActivityCount = 0;
    public DisplayMetrics displayMetrics;
    /**
     * Stays true only when the launch preference still says first launch at construction time.
     */
    public boolean firstLaunch = true;
    public boolean initialized = false;
    public ArrayList<String> pendingNames = null;
    /** the voices the TTS engine reported (voice check result) */
    public ArrayList<String> availableVoices = null;
    /**
     * Has separators on both sides, so root + APP_DATA_DIR + package name gives
     * root/Android/data/package.
     */
    public static final String APP_DATA_DIR = File.separator + "Android" + File.separator + "data" + File.separator;

    public final class HeadsetReceiver extends BroadcastReceiver {
        public HeadsetReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.HEADSET_PLUG")) {
                // A state extra of 0 means unplugged and 1 means plugged. A missing extra defaults
                // to -1 and, like any other value, is ignored.
                switch(intent.getIntExtra("state", -1)) {
                    case 0:
                        AppState.this.onHeadsetUnplugged();
                        return;
                    case 1:
                        AppState.this.onHeadsetPlugged();
                        return;
                    default:
                }
            }
        }
    }

    public final class ConnectivityReceiver extends BroadcastReceiver {
        public ConnectivityReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Usability is computed once for each broadcast, and app data is refreshed whenever
            // the connection is usable, whatever the action.
            boolean connectionUsable = isConnectionUsable();
            if (connectionUsable) {
                AGActionBarActivity.refreshAppData();
            }
            RouteController controller;
            ConnectionResult result;
            // For a connectivity change, a usable connection dispatches CONNECTED, uploads pending
            // visit and question data, resumes a loading city download and returns. A Wi-Fi state
            // change looks only at Wi-Fi and ignores the mobile preference. Every other action is
            // ignored.
            if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                controller = RouteController.getInstance();
                if (connectionUsable) {
                    controller.dispatchEvent(new ConnectionResult(ConnectionResult.ConnectionState.CONNECTED));
                    FootprintHelper.sendVisitInfoToServer();
                    QuestionsHelper.sendQuestionsToServer();
                    QuestionsHelper.sendNodesQuestionsToServer();
                    AppData.getInstance().resumeCurrentCityDownloadIfLoading();
                    return;
                }
                result = new ConnectionResult(ConnectionResult.ConnectionState.NOT_CONNECTED);
            } else {
                if (!action.equals("android.net.wifi.STATE_CHANGE")) {
                    return;
                }
                if (isWifiConnected()) {
                    controller = RouteController.getInstance();
                    result = new ConnectionResult(ConnectionResult.ConnectionState.CONNECTED);
                } else {
                    controller = RouteController.getInstance();
                    result = new ConnectionResult(ConnectionResult.ConnectionState.NOT_CONNECTED);
                }
            }
            controller.dispatchEvent(result);
        }
    }

    public final class ScreenReceiver extends BroadcastReceiver {
        public ScreenReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.SCREEN_OFF")) {
                AppState.this.onScreenOff();
            } else if (intent.getAction().equals("android.intent.action.SCREEN_ON")) {
                AppState.this.onScreenOn();
            }

        }
    }

    public final class PackageAddedReceiver extends BroadcastReceiver {
        public PackageAddedReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Any package install restarts speech synthesis and applies the current destination's
            // language. Nothing happens while no destination is set.
            if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED") && AppData.getInstance().getDestination() != null) {
                SpeechSynthesizer.initialize(context);
                TtsHelper.getInstance().applyLocale(LanguageUtils.toLocale(AppData.getInstance().getDestination().getLanguage()));
            }

        }
    }

    public final class DownloadReceiver extends BroadcastReceiver {
        public DownloadReceiver() {
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Every completed download sends the route controller a DownloadCompletedEvent that
            // carries no download id.
            if (intent.getAction().equals("android.intent.action.DOWNLOAD_COMPLETE")) {
                RouteController controller = RouteController.getInstance();
                intent.getLongExtra("extra_download_id", -1);
                controller.dispatchEvent(new DownloadCompletedEvent());
            }

        }
    }

    public AppState(Context appContext) {
        new DownloadReceiver();
        this.appContext = appContext;
        AudioManager audioManager = (AudioManager)appContext.getSystemService(Context.AUDIO_SERVICE);
        this.powerManager = (PowerManager)this.appContext.getSystemService(Context.POWER_SERVICE);
        this.locationManager = (LocationManager)this.appContext.getSystemService(Context.LOCATION_SERVICE);
        this.packageManager = this.appContext.getPackageManager();
        this.appContext.getPackageName();
        this.downloadManager = (DownloadManager)this.appContext.getSystemService(Context.DOWNLOAD_SERVICE);
        // The preference defaults to true, so the first construction on an install writes false
        // synchronously and keeps firstLaunch true. Later constructions read false and clear the
        // flag.
        if (this.firstLaunch) {
            SharedPreferences prefs = this.appContext.getSharedPreferences("AppLaunchPrefsFile", 0);
            if (prefs.getBoolean("app_first_launch", true)) {
                prefs.edit().putBoolean("app_first_launch", false).commit();
            } else {
                this.firstLaunch = false;
            }
        }
    }

    public final static AppState getInstance() {
        return instance;
    }

    /**
     * Returns the platform ANDROID_ID as read, which can be null. The prefix checks below do not
     * change the result.
     */
    public static String getDeviceId() {
        final String deviceId = Settings.Secure.getString(
                AGApplication.instance.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        if(deviceId != null && deviceId.contains("mpa_")) {
        }
        if(deviceId != null && deviceId.contains("mpg_")) {
        }
        if(deviceId != null && deviceId.contains("mmg_")) {
        }
        return deviceId;
    }

    public static String getStoragePath() {
        // The preference defaults to true. If root/Android/data/package does not exist, or
        // building it throws, the preference is set to false for good and every later call goes
        // straight to the internal files directory.
        boolean isOldPath =  AppPreferences.instance.prefs.getBoolean("use_old_path", true);
        String ret = null;
        if (isOldPath) {
            String packageName = AGApplication.instance.getPackageName();
            try {
                ret = Environment.getExternalStorageDirectory().toString() + APP_DATA_DIR + packageName;
                File f = new File(ret);
                if (!f.exists()) {
                    ret = null;
                    AppPreferences.instance.prefs.edit().putBoolean("use_old_path", false).commit();
                }
            } catch (Exception ex) {
                Logger2.error("AppState", "getExternalStoragePath: Dir name not found (APP_DATA_DIR=" + APP_DATA_DIR + " packageName=" + packageName + ")", ex);
                ret = null;
                AppPreferences.instance.prefs.edit().putBoolean("use_old_path", false).commit();
            }
        }
        if (ret != null)
            return ret;

        return AGApplication.instance.getFilesDir().getAbsolutePath();
    }

    /**
     * Builds the same external path as getStoragePath, with no existence check and no preference
     * change. It returns null only if building the path throws.
     */
    public static String getExternalAppPath() {
        String packageName = AGApplication.instance.getPackageName();
        try {
            return Environment.getExternalStorageDirectory().toString() + APP_DATA_DIR + packageName;
        } catch (Exception ex) {
            Logger2.error("AppState", "getExternalStoragePath: Dir name not found (APP_DATA_DIR=" + APP_DATA_DIR + " packageName=" + packageName + ")", ex);
            return null;
        }
    }

    public static boolean isConnectionUsable() {
        Exception e;
        try {
            // Network types 0 and 1 are ConnectivityManager.TYPE_MOBILE and TYPE_WIFI. Mobile data
            // counts only when it is connected and the "mobile_connection_allowed" preference
            // (default true) allows it.
            NetworkInfo mobInfo = ((ConnectivityManager) AGApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(0);
            boolean mobileAllowed = false;
            if (mobInfo != null && mobInfo.isConnected()) {
                mobileAllowed = AppPreferences.instance.prefs.getBoolean("mobile_connection_allowed", true);
            }
            if (mobileAllowed || AppState.isWifiConnected()) {
                return true;
            }
            return false;
        } catch (Exception e2) {
            e = e2;
        }
        // Any exception while querying, for example a missing service, is logged and treated as
        // not usable.
        Logger2.error("AppState", "Exception!!!", e);
        return false;
    }

    public static boolean isWifiConnected() {
        NetworkInfo mWifiInfo = ((ConnectivityManager)AGApplication.instance.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(1);
        if (mWifiInfo != null && mWifiInfo.isConnected()) {
            WifiInfo wifiInfo = ((WifiManager)AGApplication.instance.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            // A link speed below 1, including the platform's -1 for unknown, makes a connected
            // Wi-Fi network count as not connected.
            if (wifiInfo != null && wifiInfo.getLinkSpeed() >= 1) {
                return true;
            }
        }

        return false;
    }

    public final boolean isScreenOn() {
        return this.powerManager.isScreenOn();
    }

    /**
     * Checks the active network of any type and ignores the mobile-data preference, so it can be
     * true while isConnectionUsable is false.
     */
    public final boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)this.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * True when either the GPS or the network provider is enabled. A provider unknown to the
     * device raises IllegalArgumentException, which counts as disabled.
     */
    public final boolean isLocationEnabled() {
        try {
            return this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (IllegalArgumentException ex) {
            return false;
        }
    }

    /**
     * Listeners get no argument and must query the connection state themselves.
     */
    public final void notifyNetworkListeners(boolean connected) {
        if(this.networkListeners != null) {
            Iterator<NetworkListener> it = this.networkListeners.iterator();

            while(it.hasNext()) {
                NetworkListener l = it.next();
                l.onStateChanged();
            }
        }

    }

    @Override
    public final void onHeadsetUnplugged() {
        // Iterates the live list, so a listener that adds or removes listeners during the callback
        // causes a ConcurrentModificationException.
        if(this.headsetListeners != null) {
            Iterator<HeadsetListener> it = this.headsetListeners.iterator();

            while(it.hasNext()) {
                HeadsetListener l = it.next();
                l.onHeadsetUnplugged();
            }
        }

    }

    @Override
    public final void onHeadsetPlugged() {
        if(this.headsetListeners != null) {
            Iterator<HeadsetListener> it = this.headsetListeners.iterator();

            while(it.hasNext()) {
                HeadsetListener l = it.next();
                l.onHeadsetPlugged();
            }
        }

    }

    @Override
    public final void onScreenOn() {
        if(this.screenListeners != null) {
            Iterator<ScreenListener> it = this.screenListeners.iterator();

            while(it.hasNext()) {
                ScreenListener l = it.next();
                l.onScreenOn();
            }
        }

    }

    @Override
    public final void onScreenOff() {
        if(this.screenListeners != null) {
            Iterator<ScreenListener> it = this.screenListeners.iterator();

            while(it.hasNext()) {
                ScreenListener l = it.next();
                l.onScreenOff();
            }
        }

    }

    public final boolean hasCamera() {
        return this.packageManager.hasSystemFeature("android.hardware.camera");
    }

    /**
     * Checks only whether the package named below is installed. Flag 1 is GET_ACTIVITIES.
     */
    public final boolean hasTtsEngine() {
        PackageManager pm = this.appContext.getPackageManager();

        try {
            pm.getPackageInfo("com.google.android.tts", 1);
            return true;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
    }

    public final LatLng getLastLocation() {
        Objects.toString(this.lastLocation);
        return this.lastLocation;
    }

    public final DownloadManager getDownloadManager() {
        return this.downloadManager;
    }

    @SuppressLint({"MissingPermission"})
    public final LatLng fetchLastKnownLocation() {
        try {
            List<String> providers = this.locationManager.getProviders(true);
            Location loc = null;

            for (int cursor = providers.size() - 1; cursor >= 0; --cursor) {
                loc = this.locationManager.getLastKnownLocation(providers.get(cursor));
                if (loc != null) {
                    break;
                }
            }

            LatLng latLng = null;
            if (loc != null) {
                latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
                latLng.toString();
            }

            BitmapDecoder.formatTimestamp(System.currentTimeMillis(), null);
            return latLng;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Each newly created activity overwrites the stored metrics with its own default display's
     * values.
     */
    public void onActivityCreated(Activity activity, Bundle bundle) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        this.displayMetrics = metrics;
    }

    public void onActivityStarted(Activity activity) {
    }

    /**
     * Because the platform pauses the old activity before resuming the new one, moving between
     * activities drops the count to 0 and back to 1, which notifies listeners twice.
     */
    public void onActivityResumed(Activity activity) {
        ++this.activeActivityCount;
        if(this.activeActivityCount == 1) {
            this.notifyNetworkListeners(true);
        }
    }

    public void onActivityPaused(Activity activity) {
        --this.activeActivityCount;
        if(this.activeActivityCount == 0) {
            this.notifyNetworkListeners(false);
        }
    }

    public void onActivityStopped(Activity activity) {
    }

    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    public void onActivityDestroyed(Activity activity) {
    }

    // Other names for the checks above, as other classes ask for them.

    public static boolean isOnline() {
        return isConnectionUsable();
    }

    public static boolean canSync() {
        return isConnectionUsable();
    }

    /**
     * Needs instance to be set, otherwise this throws NullPointerException.
     */
    public static boolean isNetworkAvailable() {
        return instance.isNetworkConnected();
    }

    public static String getDataPath() {
        return getStoragePath();
    }

    public static String getDeviceCode() {
        return getDeviceId();
    }

    /** the services side list has its cached list to show */
    public static boolean isServiceListAvailable() {
        // Resolves the path through getStoragePath, so this check can also switch the use_old_path
        // preference off.
        return new File(getStoragePath() + File.separator + "servicesCache.json").exists();
    }
}
