package com.cyrotia.audioguide;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;

import androidx.core.content.ContextCompat;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.goterl.lazysodium.LazySodium;

import app.location.LocationTracker;
import app.objects.AppContext;
import app.objects.ObjectDatabase;
import app.settings.AppPreferences;
import app.player.RouteController;
import app.state.AppState;
import app.sync.AdClickUploader;
import app.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

import logging.Logger2;

/**
 * The application class: holds the app-wide contexts and starts the services, alarms, jobs and
 * receivers of the app once the start screen has settled its permissions (initSubsystems).
 */
public class AGApplication extends Application {

    public static final String TAG = "AGApplication";

    /** job ids that PhotoSaveJobService tells apart */
    public static final int PHOTO_JOB_ID = 7863457;
    public static final int VIDEO_JOB_ID = 4566456;

    /**
     * The components started here, by name: the application class stays free of the screens and
     * services it starts.
     */
    public static final String SERVICES = "com.cyrotia.audioguide.services.";
    public static final String NOTIFICATION_SERVICE = SERVICES + "NotificationService";
    public static final String JOURNAL_TRACKER = SERVICES + "JournalTracker";
    public static final String APP_DATA_SERVICE = SERVICES + "AppDataService";
    public static final String CONTACT_TRACING_SERVICE = SERVICES + "ContactTracingService";
    public static final String HEALTH_ALARM_RECEIVER_3 = SERVICES + "HealthAlarmReceiver3";
    public static final String PHOTO_SAVE_JOB_SERVICE = SERVICES + "PhotoSaveJobService";

    /** one health alarm pass every 3 minutes (HealthAlarmReceiver3 ignores anything sooner) */
    public static final long HEALTH_ALARM_INTERVAL = 3 * 60 * 1000L;

    public static AGApplication instance;
    public static Context context;
    public static Context appContext;
    public static Context g;

    public static LazySodium lazySodium;

    /** dialogs are kept over a configuration change (RemoteStartActivity) */
    public static boolean d = true;
    /** true while any activity of the app exists */
    public static boolean isAppRunning = false;
    /** health notifications open the self protection screen instead of the start page */
    public static boolean openSelfProtectionDirectly = false;

    /** the screen the app restarts on: its launcher screen, set in onCreate */
    public static Class<?> mainActivityClass;
    public static Class<?> appClass = AGApplication.class;

    /** vendor screens where the app can be allowed to run in the background */
    public static final Intent[] backgroundSettingsIntents = new Intent[] {
            new Intent().setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")),
            new Intent().setComponent(new ComponentName("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")),
            new Intent().setComponent(new ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.process.ProtectActivity")),
            new Intent().setComponent(new ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity")),
            new Intent().setComponent(new ComponentName("com.iqoo.secure", "com.iqoo.secure.ui.phoneoptimize.AddWhiteListActivity")),
            new Intent().setComponent(new ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity")),
            new Intent().setComponent(new ComponentName("com.samsung.android.lool", "com.samsung.android.sm.ui.battery.BatteryActivity")),
            new Intent().setComponent(new ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.entry.FunctionActivity"))
    };

    /** true once initSubsystems has run in this process */
    public static boolean subsystemsInitialized = false;
    /** activities created and not yet destroyed */
    public static int createdActivities = 0;

    /** the signed-in user's session, as the object database and the sync requests see it */
    public static class AppSession implements AppContext {
        public String getUserId() {
            return HotelInfoPreferences.getUserId();
        }
    }

    public static AGApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The backend setting: with backend.url set, the backend hosts are opened there (see README).
        stubs.backend.BackendRedirect.install();
        instance = this;
        context = getApplicationContext();
        appContext = context;
        g = context;

        AppPreferences.instance = new AppPreferences(this);
        AppState.instance = new AppState(this);
        ObjectDatabase.appState = new AppSession();
        ObjectDatabase.instance = new ObjectDatabase(this);
        registerActivityLifecycleCallbacks(AppState.instance);
        registerActivityLifecycleCallbacks(new RunningTracker());
        mainActivityClass = findLauncherActivity();
    }

    /** counts the app's activities, so isAppRunning tells whether any screen of the app is alive */
    public static final class RunningTracker implements ActivityLifecycleCallbacks {
        @Override
        public void onActivityCreated(Activity activity, Bundle bundle) {
            createdActivities++;
            isAppRunning = true;
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (createdActivities > 0)
                createdActivities--;
            isAppRunning = createdActivities > 0;
        }

        @Override
        public void onActivityStarted(Activity activity) { }

        @Override
        public void onActivityResumed(Activity activity) { }

        @Override
        public void onActivityPaused(Activity activity) { }

        @Override
        public void onActivityStopped(Activity activity) { }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle bundle) { }
    }

    /**
     * Starts what the app runs in the background: notification polling, the journal tracker (for a
     * logged-in user), the app data service, self protection with its health alarms, the photo and
     * video job and the device state receivers. Runs once per process.
     */
    public void initSubsystems() {
        if (subsystemsInitialized)
            return;
        subsystemsInitialized = true;

        registerStateReceivers();

        // speech, the shared audio player and the player singletons
        ViewUtils.initialize(this);
        // navigation hears the location fixes, the headset and the screen
        if (LocationTracker.instance == null)
            LocationTracker.instance = new LocationTracker();
        RouteController route = RouteController.getInstance();
        LocationTracker.instance.addListener(route);
        AppState state = AppState.instance;
        if (state.headsetListeners == null)
            state.headsetListeners = new ArrayList<>();
        state.headsetListeners.add(route);
        if (state.screenListeners == null)
            state.screenListeners = new ArrayList<>();
        state.screenListeners.add(route);

        startServiceCompat(component(NOTIFICATION_SERVICE), true);

        if (!HotelInfoPreferences.getLogin().isEmpty())
            startService(component(JOURNAL_TRACKER));

        startService(component(APP_DATA_SERVICE).setAction("start_foreground_appd"));
        // Wi-Fi scanning and ticket connections (the Wi-Fi screen listens to its broadcasts)
        startService(component("wifi.WifiService"));

        try {
            if (hasEnabledSelfProtectionItems())
                startSelfProtectionService(false);
        } catch (Exception e) {
            Logger2.error(TAG, "Exception!!!", e);
        }

        schedulePhotoJobs();

        // the ad statistics cached by earlier sessions go to the backend
        new AdClickUploader(this);
    }

    public static boolean isInitialized() {
        return subsystemsInitialized;
    }

    public static void initialize() {
        instance.initSubsystems();
    }

    /** registers the AppState receivers for headset, connectivity, screen, package and download broadcasts */
    public final void registerStateReceivers() {
        AppState state = AppState.instance;

        register(state.headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));

        IntentFilter connectivity = new IntentFilter();
        connectivity.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        connectivity.addAction("android.net.wifi.STATE_CHANGE");
        register(state.connectivityReceiver, connectivity);

        IntentFilter screen = new IntentFilter();
        screen.addAction(Intent.ACTION_SCREEN_ON);
        screen.addAction(Intent.ACTION_SCREEN_OFF);
        register(state.screenReceiver, screen);

        IntentFilter packageAdded = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        packageAdded.addDataScheme("package");
        register(state.packageReceiver, packageAdded);

        register(state.new DownloadReceiver(), new IntentFilter("android.intent.action.DOWNLOAD_COMPLETE"));
    }

    /** the state receivers hear system broadcasts */
    public final void register(android.content.BroadcastReceiver receiver, IntentFilter filter) {
        ContextCompat.registerReceiver(this, receiver, filter, ContextCompat.RECEIVER_EXPORTED);
    }

    /** watches new photos and videos in the media store; PhotoSaveJobService handles them */
    public final void schedulePhotoJobs() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N)
            return;
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null)
            return;
        ComponentName service = new ComponentName(this, PHOTO_SAVE_JOB_SERVICE);

        JobInfo photoJob = new JobInfo.Builder(PHOTO_JOB_ID, service)
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build();
        scheduler.schedule(photoJob);

        JobInfo videoJob = new JobInfo.Builder(VIDEO_JOB_ID, service)
                .addTriggerContentUri(new JobInfo.TriggerContentUri(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        JobInfo.TriggerContentUri.FLAG_NOTIFY_FOR_DESCENDANTS))
                .build();
        scheduler.schedule(videoJob);
    }

    /** an explicit intent for one of the app's components */
    public static Intent component(String className) {
        return new Intent().setClassName(instance, className);
    }

    public final void startServiceCompat(Intent intent, boolean foreground) {
        if (foreground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            startForegroundService(intent);
        else
            startService(intent);
    }

    public static boolean isAppActive() {
        return isAppRunning;
    }

    /** proximity monitoring (item1) is switched on */
    public static boolean isMonitoringEnabled() {
        SelfProtectionData item = PushHistoryDB.getInstance().getSelfProtectionData("item1");
        return item != null && "on".equals(item.getParam1());
    }

    /** any self protection item, reminder or pill reminder is switched on */
    public static boolean hasEnabledSelfProtectionItems() {
        if (isMonitoringEnabled())
            return true;
        PushHistoryDB db = PushHistoryDB.getInstance();
        for (int i = 1; i <= 5; i++) {
            SelfProtectionData item = db.getSelfProtectionData("checkbox2_" + i);
            if (item != null && "on".equals(item.getParam1()))
                return true;
        }
        return hasEnabledPillReminders();
    }

    public static boolean hasEnabledPillReminders() {
        List<SelfProtectionData> pills = PushHistoryDB.getInstance().getAllSelfProtectionItems("pillsetting");
        if (pills != null) {
            for (SelfProtectionData pill : pills) {
                if (pill.getParam1() != null && !pill.getParam1().equals("off"))
                    return true;
            }
        }
        return false;
    }

    /** starts the foreground self protection service and its health alarms */
    public static void startSelfProtectionService(boolean openDirectly) {
        openSelfProtectionDirectly = openDirectly;
        Intent intent = component(CONTACT_TRACING_SERVICE);
        intent.putExtra("inputExtra", instance.getString(R.string.self_protection));
        instance.startServiceCompat(intent, true);
        scheduleHealthAlarm(false);
    }

    public static void stopSelfProtectionService() {
        instance.stopService(component(CONTACT_TRACING_SERVICE));
        cancelHealthAlarm();
    }

    public static void startPillReminders(boolean openDirectly) {
        openSelfProtectionDirectly = openDirectly;
        scheduleHealthAlarm(false);
    }

    /** the alarms stay while other self protection items still need them */
    public static void stopPillReminders() {
        if (!hasEnabledSelfProtectionItems())
            cancelHealthAlarm();
    }

    /**
     * Sets the next health alarm. HealthAlarmReceiver and HealthAlarmReceiver3 do one job; the alarm
     * goes to the fuller HealthAlarmReceiver3, which sets its own next alarm after each pass
     * (rescheduling true).
     */
    public static void scheduleHealthAlarm(boolean rescheduling) {
        AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        long next = SystemClock.elapsedRealtime() + HEALTH_ALARM_INTERVAL;
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, next, healthAlarmIntent(HEALTH_ALARM_RECEIVER_3));
    }

    public static void cancelHealthAlarm() {
        AlarmManager alarmManager = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager == null)
            return;
        alarmManager.cancel(healthAlarmIntent(HEALTH_ALARM_RECEIVER_3));
    }

    public static PendingIntent healthAlarmIntent(String receiver) {
        Intent intent = component(receiver);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags |= PendingIntent.FLAG_IMMUTABLE;
        return PendingIntent.getBroadcast(instance, 0, intent, flags);
    }

    /** the activity the launcher starts (the manifest's MAIN/LAUNCHER entry) */
    public final Class<?> findLauncherActivity() {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch != null && launch.getComponent() != null)
                return Class.forName(launch.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            Logger2.error(TAG, "Exception!!!", e);
        }
        return null;
    }

    /** version of the main expansion file: the app's version code */
    public static int getMainObbVersion() {
        try {
            return instance.getPackageManager().getPackageInfo(instance.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
