/*
 * Runs a background foreground service that, once started, repeats one task every 10 seconds on a
 * shared Handler until the static active flag is cleared. Each tick advances a Bluetooth scan
 * cycle. Every tenth tick it checks stored self-protection settings for a proximity alarm and for
 * up to five timed reminders, and every eighth tick it checks medication times. All settings,
 * contacts, locations and past reminders come from PushHistoryDB. Each notification it posts is
 * written back as a record with param5 "reminder", the reminder kind in param6 and the time in
 * param3, and later ticks read these records to throttle repeats.
 */
package com.cyrotia.audioguide.services;

import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.IBinder;

import androidx.annotation.Nullable;

import app.imageloader.BitmapDecoder;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoSelfProtectionActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger2;

import bluetooth.BluetoothContactScanner;

/**
 * Loop state lives in static fields, so it survives between ticks and is shared by the static
 * check methods that the Runnable calls.
 */
public class ContactTracingService extends Service{

    /**
     * Created when the class loads, so ticks run on the looper of the thread that first loads this
     * class.
     */
    public static Handler handler = new Handler();

    /**
     * Posted once by onStartCommand; after that it reposts itself at the end of each run.
     */
    public ContactTracingTask task = new ContactTracingTask();
    /**
     * Set by the first onStartCommand and cleared by onDestroy or when the app is no longer
     * active. The next tick that sees false stops the scanner and the service without reposting.
     */
    public static boolean active = false;

    /**
     * Position in an 8-tick scan cycle: the tick at 1 starts a scan, the tick at 7 stops it, and
     * the tick at 0 is idle.
     */
    public static int scanStep = 0;

    /**
     * Tick counters that pace the slower checks: checkCounter paces the contact and reminder
     * checks, and cleanupCounter paces the pill check.
     */
    public static int checkCounter = 0;
    public static int cleanupCounter = 0;

    /**
     * Created lazily while tracing is on and Bluetooth is enabled, and dropped again when either
     * condition is no longer met.
     */
    public static BluetoothContactScanner scanner = null;

    /**
     * Fetched lazily from the application context and reused by all three notification paths
     * below.
     */
    public static NotificationManager notificationManager = null;

    @Override
    public void onCreate() {
        // The tick and the static checks dereference history without a null check, so it is set
        // here before onStartCommand posts the first tick.
        history = PushHistoryDB.getInstance();
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Clearing active makes any tick still queued tear down instead of reposting.
        history = null;
        active = false;
        super.onDestroy();
    }

    /**
     * One tick of the loop: it drives the scanner, runs the paced checks, and then schedules the
     * next tick 10 seconds later.
     */
    private class ContactTracingTask implements Runnable{

        @Override
        public void run() {
            // Teardown path: resets the cycle and releases the scanner, so a later start begins
            // again from step 0 with a new scanner.
            if (!active){
                scanStep = 0;
                if (scanner != null){
                    scanner.stopScan();
                    scanner = null;
                }
                ContactTracingService.this.stopSelf();
                return;
            }

            // Setting "item1" with param1 "on" enables both Bluetooth scanning and the proximity
            // check further down.
            SelfProtectionData def = history.getSelfProtectionData("item1");
            if (def != null && def.getParam1().equals("on")) {
                BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                    if (scanner == null) {
                        scanner = new BluetoothContactScanner();
                    }

                    // Trace of the cycle: the tick at 0 only increments. The tick at 1 starts the
                    // scan, ticks 2 to 6 increment, and the tick at 7 stops the scan and returns
                    // to 0. The scan therefore runs about 60 s in every 80 s.
                    if (scanStep == 1)
                        scanner.startScan();

                    if (scanStep >= 7) {
                        scanner.stopScan();
                        scanStep = 0;
                    } else {
                        scanStep++;
                    }
                } else {
                    scanStep = 0;
                    if (scanner != null) {
                        scanner.stopScan();
                        scanner = null;
                    }
                }
            } else {
                scanStep = 0;
                if (scanner != null) {
                    scanner.stopScan();
                    scanner = null;
                }
            }

            // The counter is reset to 0 and then incremented to 1 below. It reaches 10 again after
            // ten 10-second ticks, so this block runs about every 100 s.
            if (checkCounter >= 10){
                // check contact events every 100 seconds //

                if (def != null && def.getParam1().equals("on")){
                    checkProximity(def);
                }

                // Check timer notifications //

                int startHour = HotelInfoSelfProtectionActivity.morningHourOptions[0];
                int endHour = HotelInfoSelfProtectionActivity.eveningHourOptions[2];

                SelfProtectionData startItem = history.getSelfProtectionData("item3_det1");
                SelfProtectionData endItem = history.getSelfProtectionData("item3_det2");

                if (startItem != null){
                    startHour = HotelInfoSelfProtectionActivity.morningHourOptions[Integer.parseInt(startItem.getParam1())];
                }
                if (endItem != null){
                    endHour = HotelInfoSelfProtectionActivity.eveningHourOptions[Integer.parseInt(endItem.getParam1())];
                }

                boolean inHourRange = false;

                Date date = new Date();
                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                int currentHour = cal.get(Calendar.HOUR_OF_DAY);

                inHourRange = true;

                if (inHourRange) {
                    // #1
                    SelfProtectionData selfProtectionData1 = history.getSelfProtectionData("checkbox2_1");
                    // Reminder 1 is enabled by checkbox2_1. Its delay in minutes is taken from
                    // hourDelayOptions1 at the index stored in item2_det1, and index 1 is used
                    // when nothing is stored.
                    if (selfProtectionData1 != null && selfProtectionData1.getParam1().equals("on")) {
                        int minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions1[1];
                        SelfProtectionData item = history.getSelfProtectionData("item2_det1");
                        if (item != null) {
                            minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions1[Integer.parseInt(item.getParam1())];
                        }

                        boolean shouldRemind = true;
                        // Uses the later of the date stored on the checkbox and the last logged
                        // reminder of this kind, and is null when neither exists, which allows an
                        // immediate reminder.
                        Date lastRemindDate = lastReminderDate(selfProtectionData1);
                        if (lastRemindDate != null) {
                            Date d = new Date();
                            long minutes = minutesBetween(lastRemindDate, d);
                            // For example, a last reminder 45 minutes ago with a delay of 60 skips
                            // this reminder; at 60 minutes or more it fires again.
                            if (minutes < minuteDelay)
                                shouldRemind = false;
                        }
                        if (shouldRemind)
                            showCheckboxReminder("checkbox2_1", 1);
                    }

                    // #2
                    selfProtectionData1 = history.getSelfProtectionData("checkbox2_2");
                    // Reminder 2 follows the same steps as reminder 1, using checkbox2_2,
                    // item2_det2 and hourDelayOptions2.
                    if (selfProtectionData1 != null && selfProtectionData1.getParam1().equals("on")) {
                        int minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions2[1];
                        SelfProtectionData item = history.getSelfProtectionData("item2_det2");
                        if (item != null) {
                            minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions2[Integer.parseInt(item.getParam1())];
                        }

                        boolean shouldRemind = true;
                        Date lastRemindDate = lastReminderDate(selfProtectionData1);
                        if (lastRemindDate != null) {
                            Date d = new Date();
                            long minutes = minutesBetween(lastRemindDate, d);
                            if (minutes < minuteDelay)
                                shouldRemind = false;
                        }
                        if (shouldRemind)
                            showCheckboxReminder("checkbox2_2", 2);
                    }

                    // #3
                    selfProtectionData1 = history.getSelfProtectionData("checkbox2_3");
                    // Reminder 3 follows the same steps, using checkbox2_3, item2_det3 and
                    // hourDelayOptions3.
                    if (selfProtectionData1 != null && selfProtectionData1.getParam1().equals("on")) {
                        int minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions3[1];
                        SelfProtectionData item = history.getSelfProtectionData("item2_det3");
                        if (item != null) {
                            minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions3[Integer.parseInt(item.getParam1())];
                        }

                        boolean shouldRemind = true;
                        Date lastRemindDate = lastReminderDate(selfProtectionData1);
                        if (lastRemindDate != null) {
                            Date d = new Date();
                            long minutes = minutesBetween(lastRemindDate, d);
                            if (minutes < minuteDelay)
                                shouldRemind = false;
                        }
                        if (shouldRemind)
                            showCheckboxReminder("checkbox2_3", 3);
                    }

                    // #4
                    selfProtectionData1 = history.getSelfProtectionData("checkbox2_4");
                    // The delay is resolved before the enabled check because deleteOldLocations
                    // uses it on every check, even when reminder 4 is off.
                    int minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions4[1];
                    SelfProtectionData item = history.getSelfProtectionData("item2_det4");
                    if (item != null) {
                        minuteDelay = HotelInfoSelfProtectionActivity.hourDelayOptions4[Integer.parseInt(item.getParam1())];
                    }
                    history.deleteOldLocations(minuteDelay);

                    if (selfProtectionData1 != null && selfProtectionData1.getParam1().equals("on")) {
                        boolean shouldRemind = true;
                        Date lastRemindDate = lastReminderDate(selfProtectionData1);
                        if (lastRemindDate != null) {
                            Date d = new Date();
                            long minutes = minutesBetween(lastRemindDate, d);
                            if (minutes < minuteDelay)
                                shouldRemind = false;
                        }

                        // Reminder 4 fires only when recent stored locations show movement.
                        // Location fixes are grouped into averaged clusters, and the speed between
                        // neighbouring clusters is compared with a threshold.
                        if (shouldRemind){
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            List<SelfProtectionData> locationList = history.getLocations();
                            double c_sumLat = 0;
                            double c_sumLon = 0;
                            int c_count = 0;
                            long c_minuteSum = 0;
                            Date c_lastDate = null;
                            List<Location> locationPositions = new ArrayList<>();
                            List<Long> locationDurations = new ArrayList<>();
                            // Locations are read in the order getLocations returns them. Each one
                            // adds to the running latitude and longitude sums until the
                            // cluster-size threshold is reached.
                            for (SelfProtectionData location : locationList) {
                                c_count += 1;
                                // The first sample of a new cluster restarts its duration sum.
                                if (c_count == 1)
                                    c_minuteSum = 0;

                                try{
                                    Date d_date = null;
                                    String dateStr = location.getId();
                                    if (dateStr != null){
                                        try { d_date = format.parse(dateStr); } catch(Exception e) { }
                                    }
                                    // A gap of 2 minutes is assumed when this sample or the one
                                    // before it has no parseable timestamp.
                                    long ldur = 2;
                                    if (d_date != null){
                                        if (c_lastDate != null){
                                            // c_lastDate carries over between clusters, so a
                                            // cluster's first gap is measured from the previous
                                            // cluster's last fix. The very first cluster has one
                                            // gap fewer.
                                            ldur = minutesBetween(c_lastDate, d_date);
                                            c_minuteSum += ldur;
                                        }
                                        c_lastDate = d_date;
                                    }

                                    double lat = Double.parseDouble(location.getParam1());
                                    double lon = Double.parseDouble(location.getParam2());

                                    c_sumLat += lat;
                                    c_sumLon += lon;

                                    // Sparser fixes close clusters sooner. A gap of 4 minutes or
                                    // less needs 10 samples, a gap of 5 to 8 needs 4, and a gap
                                    // over 8 needs 2. For fixes 5 minutes apart, every 4th fix
                                    // closes a cluster.
                                    int apply = 10;
                                    if (ldur > 4)
                                        apply = 4;
                                    if (ldur > 8)
                                        apply = 2;

                                    // The sums are divided by the count to give the cluster
                                    // centre. Resetting the sums and the count starts the next
                                    // cluster.
                                    if (c_count >= apply) {
                                        c_sumLat /= (double) c_count;
                                        c_sumLon /= (double) c_count;

                                        Location loc = new Location("gps");
                                        loc.setLatitude(c_sumLat);
                                        loc.setLongitude(c_sumLon);

                                        locationPositions.add(loc);
                                        // Durations line up index for index with
                                        // locationPositions, which the speed loop relies on.
                                        locationDurations.add(c_minuteSum);

                                        c_count = 0;
                                        c_sumLat = 0;
                                        c_sumLon = 0;
                                    }
                                } catch (Exception e) {
                                    Logger2.error("ContactTracingService", "Exception!!!", e);
                                }
                            }

                            boolean fastDetected = false;
                            // At least two clusters are needed. Speed is distance in metres over
                            // the mean of the two cluster durations in minutes. For example, 600 m
                            // with durations of 20 and 40 gives 600 / 30 = 20 m/min, which is
                            // above the 16.67 m/min threshold, so the reminder fires.
                            if (locationPositions.size() >= 2){
                                for (int i = 0; i < locationPositions.size() - 1; i++){
                                    try{
                                        Location a = locationPositions.get(i);
                                        Location b = locationPositions.get(i + 1);
                                        double distance = (double) a.distanceTo(b);
                                        // Double division: if both durations are 0, any nonzero
                                        // distance gives an infinite speed, which counts as fast.
                                        double loc_minutes = ((double)locationDurations.get(i) + (double)locationDurations.get(i + 1)) / 2.0d;
                                        double speed = distance / (loc_minutes);
                                        if (speed > 1000d / 60d){
                                            // speed bigger than 1000 m/hour //
                                            fastDetected = true;
                                            break;
                                        }
                                    }catch (Exception e){
                                        Logger2.error("ContactTracingService", "Exception!!!", e);
                                    }
                                }
                            }

                            if (fastDetected)
                                showCheckboxReminder("checkbox2_4", 4);
                        }
                    }

                    // #5
                    selfProtectionData1 = history.getSelfProtectionData("checkbox2_5");
                    // Reminder 5 also needs non-blank user text in item2_det5_text, because that
                    // text becomes the notification body.
                    SelfProtectionData selfProtectionData2 = history.getSelfProtectionData("item2_det5_text");
                    if ((selfProtectionData1 != null && selfProtectionData1.getParam1().equals("on"))
                        && (selfProtectionData2 != null && selfProtectionData2.getParam1() != null && !selfProtectionData2.getParam1().trim().isEmpty())) {
                        int hourDelay = HotelInfoSelfProtectionActivity.hourDelayOptions5[1];
                        SelfProtectionData item5 = history.getSelfProtectionData("item2_det5");
                        if (item5 != null) {
                            hourDelay = HotelInfoSelfProtectionActivity.hourDelayOptions5[Integer.parseInt(item5.getParam1())];
                        }

                        boolean shouldRemind = true;
                        Date lastRemindDate = lastReminderDate(selfProtectionData1);
                        if (lastRemindDate != null) {
                            Date d = new Date();
                            long minutes = minutesBetween(lastRemindDate, d);
                            // The value from hourDelayOptions5 is compared directly with the
                            // minutes since the last reminder.
                            if (minutes < hourDelay)
                                shouldRemind = false;
                        }
                        if (shouldRemind) {
                            showCheckboxReminder("checkbox2_5", 5);
                        }
                    }

                    // delete old reminders //
                    history.deleteOldReminders(3);
                }

                checkCounter = 0;
            }

            checkCounter++;

            // Reset to 0 and then incremented to 1, so the pill check runs every 8 ticks, about
            // every 80 s.
            if (cleanupCounter >= 8){
                // check pillreminder every 80 seconds //

                checkPillReminders();
                cleanupCounter = 0;
            }

            cleanupCounter++;

            // Only clears the flag; the tick below still reposts, and the next tick does the
            // teardown.
            if (!AGApplication.isAppActive()){
                active = false;
            }

            // Reposting at the end keeps a single chain of ticks, because onStartCommand posts the
            // task only while active is false.
            handler.postDelayed(this, 10000);
        }
    }

    /**
     * Set in onCreate and cleared in onDestroy. The static methods use it directly.
     */
    public static PushHistoryDB history = null;
    static HashMap<String, Boolean> br = new HashMap<String, Boolean>();

    /**
     * Raises a proximity alarm when, within the configured hours, enough close Bluetooth contacts
     * were recorded after the later of the diagnosis date and the last proximity alarm. It then
     * prunes stored contacts.
     */
    public static void checkProximity(SelfProtectionData def){
        int startHour = HotelInfoSelfProtectionActivity.morningHourOptions[0];
        int endHour = HotelInfoSelfProtectionActivity.eveningHourOptions[2];

        SelfProtectionData startItem = history.getSelfProtectionData("item3_det1");
        SelfProtectionData endItem = history.getSelfProtectionData("item3_det2");

        if (startItem != null){
            startHour = HotelInfoSelfProtectionActivity.morningHourOptions[Integer.parseInt(startItem.getParam1())];
        }
        if (endItem != null){
            endHour = HotelInfoSelfProtectionActivity.eveningHourOptions[Integer.parseInt(endItem.getParam1())];
        }

        boolean inHourRange = false;

        Date date = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        // With a start of 8 and an end of 22, hour 21 is inside and hour 22 is outside. If the
        // start is not below the end, no hour passes.
        if (currentHour >= startHour && currentHour < endHour){
            inHourRange = true;
        }

        if (inHourRange){
            boolean alarm = false;

            // These are defaults from the option arrays; each is replaced by the option at the
            // index stored in item1_det1 to item1_det4.
            int hours_1 = HotelInfoSelfProtectionActivity.reminderMinuteOptions[0];
            int hours_2 = HotelInfoSelfProtectionActivity.proximityMinuteOptions[0];
            int rssiMax = HotelInfoSelfProtectionActivity.shortReminderOptions[0];
            int minutesToRemind = HotelInfoSelfProtectionActivity.shortDelayMinuteOptions[1];

            // check threshold values

            SelfProtectionData item_1 = history.getSelfProtectionData("item1_det1");
            SelfProtectionData item_2 = history.getSelfProtectionData("item1_det2");
            SelfProtectionData item_3 = history.getSelfProtectionData("item1_det3");
            SelfProtectionData item_4 = history.getSelfProtectionData("item1_det4");

            if (item_1 != null){
                hours_1 = HotelInfoSelfProtectionActivity.reminderMinuteOptions[Integer.parseInt(item_1.getParam1())];
            }
            if (item_2 != null){
                hours_2 = HotelInfoSelfProtectionActivity.proximityMinuteOptions[Integer.parseInt(item_2.getParam1())];
            }
            if (item_3 != null){
                rssiMax = HotelInfoSelfProtectionActivity.shortReminderOptions[Integer.parseInt(item_3.getParam1())];
            }
            if (item_4 != null){
                minutesToRemind = HotelInfoSelfProtectionActivity.shortDelayMinuteOptions[Integer.parseInt(item_4.getParam1())];
            }

            // Reminder and diagnosis timestamps are stored to the minute in this format.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            Date analyzeAfterDate = null;

            // The diagnosis date in def.param3 is the earliest point from which contacts are
            // analysed; when it is missing or does not parse, there is no lower bound from it.
            String diagnosisDate = def.getParam3();
            if (diagnosisDate != null){
                try{
                    analyzeAfterDate = sdf.parse(diagnosisDate);
                } catch(Exception e) { }
            }

            // A later proximity alarm moves the start point forward, so contacts that already
            // triggered an alarm are not counted again. When the two dates are equal, the alarm
            // date is kept.
            SelfProtectionData lastReminder = history.getLastReminder("proximity");
            Date dateValue = null;
            if (lastReminder != null){
                String lastReminderDate = lastReminder.getParam3();
                if (lastReminderDate != null){
                    try { dateValue = sdf.parse(lastReminderDate); } catch(Exception e) { }
                    if (dateValue != null){
                        if (analyzeAfterDate != null){
                            if (!analyzeAfterDate.after(dateValue)){
                                analyzeAfterDate = dateValue;
                            }
                        } else {
                            analyzeAfterDate = dateValue;
                        }
                    }
                }
            }

            boolean shouldHandle = true;

            // Only the last alarm date throttles: with minutesToRemind of 60 and an alarm 30
            // minutes ago, the contacts are not examined and no alarm is raised.
            if (dateValue != null){
                Date d = new Date();
                long minutes = minutesBetween(dateValue, d);
                if (minutes < minutesToRemind)
                    shouldHandle = false;
            }

            if (shouldHandle){
                // analyzeAfterDate is still null when neither date was found.
                List<SelfProtectionData> contacts = history.getContactsStartedAfterDate(analyzeAfterDate);
                int countBelow8m = 0;
                for (SelfProtectionData contact : contacts){
                    try {
                        // Log-distance estimate in metres with a reference of -69 at 1 m. An RSSI
                        // of -69 gives 1.0, -75 gives 10^0.3, about 2.0, and -89 gives 10. The
                        // contact counts only when this estimate is at most rssiMax.
                        int rssi = Integer.parseInt(contact.getParam6());
                        double dist = Math.pow(10.0, (-69 - rssi) / 20.0);
                        if (dist <= rssiMax){
                            // param4 is turned into minutes as (n - 1) * 80; for example, 3 gives
                            // 160.
                            int timeMinutes = (Integer.parseInt(contact.getParam4()) - 1) * 80;
                            // A close contact lasting hours_1 hours or longer alarms at once.
                            // Shorter contacts count only if they last at least hours_2 hours, and
                            // two such contacts raise the alarm.
                            if (timeMinutes < hours_1 * 60){
                                if (timeMinutes >= hours_2 * 60){
                                    countBelow8m++;
                                }
                                if (countBelow8m >= 2){
                                    alarm = true;
                                    break;
                                }
                            } else {
                                alarm = true;
                                break;
                            }
                        }
                    } catch (Exception e){
                        Logger2.error("ContactTracingService", "Exception!!!", e);
                    }
                }
            }

            if (alarm){
                try {
                    String CHANNEL_ID = "notify_001";
                    // On API 26 and above a channel is required. Creating one that already exists
                    // only refreshes its settings, so doing it on every alarm is harmless.
                    if (notificationManager == null) {
                        notificationManager = (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                    }
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        CHANNEL_ID = "my_channel_id";
                        android.app.NotificationChannel ch1 = new android.app.NotificationChannel("my_channel_id", "Self protection alarm", android.app.NotificationManager.IMPORTANCE_HIGH);
                        notificationManager.createNotificationChannel(ch1);
                    }

                    Builder nbld = new Builder(AGApplication.instance, CHANNEL_ID);

                    Intent notificationIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
                    PendingIntent contentIntent = null;
                    // FLAG_IMMUTABLE exists only from API 23, so older devices get the same flags
                    // without it.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        contentIntent = PendingIntent.getActivity(AGApplication.instance, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    } else {
                        contentIntent = PendingIntent.getActivity(AGApplication.instance, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                    }

                    String text1 = AGApplication.instance.getResources().getString(R.string.proximity_alarm_title);
                    String text2 = AGApplication.instance.getResources().getString(R.string.proximity_alarm_text);

                    BigTextStyle bgstyle = new BigTextStyle();
                    bgstyle.bigText(text2);
                    bgstyle.setBigContentTitle(text1);

                    bgstyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));

                    nbld.setDefaults(Notification.DEFAULT_ALL);
                    nbld.setContentIntent(contentIntent);
                    nbld.setSmallIcon(R.drawable.group_48);
                    nbld.setContentTitle(text1);
                    nbld.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
                    nbld.setPriority(2);
                    nbld.setCategory("service");

                    nbld.setStyle(bgstyle);
                    nbld.setAutoCancel(true);

                    // A fixed id means a new proximity alarm replaces the previous one instead of
                    // stacking.
                    notificationManager.notify(5467, nbld.build());

                    // This record is what getLastReminder("proximity") returns on later checks,
                    // which drives both the start point and the throttle above.
                    SelfProtectionData r = new SelfProtectionData();
                    Date date2 = new Date();

                    r.setId(BitmapDecoder.generateId());
                    r.setParam3(sdf.format(date2));
                    r.setParam5("reminder");
                    r.setParam6("proximity");
                    history.insertOrUpdateSelfProtectionItem(r);

                    history.insertOrUpdateEventNotification();
                } catch (Exception e){
                    Logger2.error("ContactTracingService", "Exception!!!", e);
                }
            }

            // Contacts are kept for 1.2 times the remind interval; for example, 60 minutes keeps
            // 72. This runs whenever the hour window passed, whether or not an alarm fired.
            int minuteCacheMax = (int)((float)minutesToRemind * 1.2f);
            history.deleteOldContacts(minuteCacheMax);
        }
    }

    /**
     * Notifies for each enabled pill setting that has a time of day within one minute of now and
     * was not just reminded. It then logs each notification as a "pills" reminder.
     */
    public static void checkPillReminders(){
        Calendar c = new GregorianCalendar();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);

        long currentTimestamp = c.getTimeInMillis();

        HashSet<String> alreadyStored = new HashSet<>();

        // A setting is skipped when param1 is null or "off". param3 holds times as "H:mm" parts
        // joined by "|", for example "8:00|20:30".
        List<SelfProtectionData> pillSettings = history.getAllSelfProtectionItems("pillsetting");
        for (SelfProtectionData pillSetting : pillSettings){
            if (pillSetting.getParam1() != null && !pillSetting.getParam1().equals("off")){

                if (pillSetting.getParam3() != null && !pillSetting.getParam3().isEmpty()){
                    String[] timeComp = pillSetting.getParam3().split("\\|");
                    for (String comp : timeComp){
                        try{
                            String[] hs = comp.split(":");
                            // The calendar is rebuilt for today's date on each part, so the fields
                            // set below start from midnight.
                            c = new GregorianCalendar(year, month, day);

                            c.set(Calendar.HOUR, Integer.parseInt(hs[0]));
                            c.set(Calendar.MINUTE, Integer.parseInt(hs[1]));
                            c.set(Calendar.SECOND, 0);

                            // The window is plus or minus 60 s, 120 s wide, while checks run about
                            // 80 s apart, so a time is hit at least once and possibly twice. The
                            // stored-reminder check below suppresses the repeat.
                            long millisDiff = Math.abs(c.getTimeInMillis() - currentTimestamp);
                            if (millisDiff < 60 * 1000L){
                                // REMIND //

                                if (!history.wasStoredPillReminderJustNow(pillSetting.getId())){
                                    alreadyStored.add(pillSetting.getId());
                                }

                                break;
                            }
                        } catch (Exception e){
                            Logger2.error("ContactTracingService", "Exception!!!", e);
                        }
                    }
                }
            }
        }

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // Every pill uses notification id 5469, so when several fall due together, each one
        // replaces the one before.
        Iterator it = alreadyStored.iterator();
        while (it.hasNext()){
            String pillId = (String)it.next();
            try {
                SelfProtectionData pillItem = history.getSelfProtectionData(pillId);

                String CHANNEL_ID = "notify_001" + 0;
                if (notificationManager == null) {
                    notificationManager = (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    CHANNEL_ID = "my_channel_id" + 0;
                    android.app.NotificationChannel ch1 = new android.app.NotificationChannel(CHANNEL_ID, "Self protection alarm", android.app.NotificationManager.IMPORTANCE_HIGH);
                    notificationManager.createNotificationChannel(ch1);
                }

                Builder nbld = new Builder(AGApplication.instance, CHANNEL_ID);

                Intent notificationIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
                PendingIntent contentIntent = null;
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    contentIntent = PendingIntent.getActivity(AGApplication.instance, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                } else {
                    contentIntent = PendingIntent.getActivity(AGApplication.instance, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
                }

                String text1 = AGApplication.instance.getResources().getString(R.string.take_medication);
                // param2 holds the pill name; a fallback string is used when it is null.
                String text2 = pillItem.getParam2() == null ? AGApplication.instance.getResources().getString(R.string.pills_not_named) : pillItem.getParam2();

                BigTextStyle bgstyle = new BigTextStyle();
                bgstyle.bigText(text2);
                bgstyle.setBigContentTitle(text1);

                bgstyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));

                nbld.setDefaults(Notification.DEFAULT_ALL);
                nbld.setContentIntent(contentIntent);
                nbld.setSmallIcon(R.drawable.pill_2_48);
                nbld.setContentTitle(text1);
                nbld.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
                nbld.setPriority(2);
                nbld.setCategory("service");

                nbld.setStyle(bgstyle);
                nbld.setAutoCancel(true);

                notificationManager.notify(5469, nbld.build());

                // Logged with the pill id in param7 and the kind "pills", which separates it from
                // the checkbox and proximity reminders.
                SelfProtectionData r = new SelfProtectionData();
                Date date2 = new Date();

                r.setId(BitmapDecoder.generateId());
                r.setParam3(sdf.format(date2));
                r.setParam5("reminder");
                r.setParam6("pills");
                r.setParam7(pillId);
                history.insertOrUpdateSelfProtectionItem(r);

                history.insertOrUpdateEventNotification();
            } catch (Exception e){
                Logger2.error("ContactTracingService", "Exception!!!", e);
            }
        }
    }

    /**
     * Shows the reminder text for checkbox index 1 to 5 and logs it under the key s. Callers pass
     * matching pairs such as ("checkbox2_3", 3).
     */
    public void showCheckboxReminder(String s, int index){
        try {
            String[] reminderTexts = new String[]{
                    AGApplication.instance.getResources().getString(R.string.reminder_text_1),
                    AGApplication.instance.getResources().getString(R.string.reminder_text_2),
                    AGApplication.instance.getResources().getString(R.string.reminder_text_3),
                    AGApplication.instance.getResources().getString(R.string.reminder_text_4),
                    ""
            };

            SelfProtectionData item = history.getSelfProtectionData("item2_det5_text");
            // Fills slot 4, which index 5 reads. When this text is blank, reminder 5 is never
            // requested from run, though indexes 1 to 4 still copy it here.
            if (item != null && item.getParam1() != null){
                // extended reminder text was added by the user //
                reminderTexts[4] = item.getParam1();
            }

            String CHANNEL_ID = "notify_002";
            if (notificationManager == null) {
                notificationManager = (NotificationManager) AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            }
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CHANNEL_ID = "my_channel_id_2";
                android.app.NotificationChannel ch1 = new android.app.NotificationChannel("my_channel_id_2", "Self protection alarm", android.app.NotificationManager.IMPORTANCE_HIGH);
                notificationManager.createNotificationChannel(ch1);
            }

            Builder nbld = new Builder(AGApplication.instance, CHANNEL_ID);

            Intent notificationIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
            PendingIntent contentIntent = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                contentIntent = PendingIntent.getActivity(AGApplication.instance, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(AGApplication.instance, 0, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
            }

            String text1 = "Reminder";
            // index maps to reminderTexts[index - 1]; an index outside 1 to 5 throws, and the
            // catch below logs it.
            String text2 = reminderTexts[index - 1];

            BigTextStyle bgstyle = new BigTextStyle();
            bgstyle.bigText(text2);
            bgstyle.setBigContentTitle(text1);
            bgstyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));

            nbld.setDefaults(Notification.DEFAULT_ALL);
            nbld.setContentIntent(contentIntent);
            nbld.setSmallIcon(R.drawable.check_mark_48);
            nbld.setContentTitle(text1);
            nbld.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
            nbld.setPriority(2);
            nbld.setCategory("service");

            nbld.setStyle(bgstyle);
            nbld.setAutoCancel(true);

            // Posted through startForeground, so the reminder becomes the service's foreground
            // notification under id 5468.
            startForeground(5468, nbld.build());

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

            SelfProtectionData r = new SelfProtectionData();
            Date date2 = new Date();

            r.setId(BitmapDecoder.generateId());
            r.setParam3(sdf.format(date2));
            r.setParam5("reminder");
            // param6 carries the key, so getLastReminder with the same key finds this record in
            // lastReminderDate.
            r.setParam6(s);

            history.insertOrUpdateSelfProtectionItem(r);
            history.insertOrUpdateEventNotification();
        } catch (Exception e){
            Logger2.error("ContactTracingService", "Exception!!!", e);
        }
    }

    /**
     * TimeUnit conversion truncates toward zero: 119,999 ms gives 1, and the result is negative
     * when date1 is after date2.
     */
    public static long minutesBetween(Date date1, Date date2){
        long diff = date2.getTime() - date1.getTime();
        long a = TimeUnit.MINUTES.convert(diff, TimeUnit.MILLISECONDS);
        return a;
    }

    /**
     * Returns the later of two dates: the one stored in sp.param3, and the time of the last logged
     * reminder for the matching checkbox. It returns null when neither can be parsed.
     */
    public static Date lastReminderDate(SelfProtectionData sp){
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        Date a = null;
        String date = sp.getParam3();
        if (date != null){
            try{
                a = format.parse(date);
            } catch (Exception e){
            }
        }

        Date b = null;
        try {
            // The number after the first underscore of the id picks the reminder key; for example,
            // "checkbox2_3" looks up "checkbox2_3".
            int idx = Integer.parseInt(sp.getId().split("_")[1]);
            SelfProtectionData item = history.getLastReminder("checkbox2_" + idx);
            if (item != null){
                String remindDate = item.getParam3();
                if (remindDate != null){
                    b = format.parse(remindDate);
                }
            }
        } catch (Exception e){
            Logger2.error("ContactTracingService", "Exception!!!", e);
        }

        if (a == null)
            return b;

        if (b == null)
            return a;

        // When both dates are equal, b is returned; either way the later one is used.
        if (!a.after(b)){
            return b;
        }

        return a;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Each start promotes the service to the foreground with a status notification. Only the first
     * start, while active is false, begins the tick loop.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String input = "";

        try {
            // inputExtra becomes the body text of the status notification.
            input = intent.getStringExtra("inputExtra");

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                String CHANNEL_ID = "ForegroundServiceChannel";
                android.app.NotificationChannel channel = new android.app.NotificationChannel(CHANNEL_ID, "Foreground Service Channel", android.app.NotificationManager.IMPORTANCE_DEFAULT);
                android.app.NotificationManager manager = this.getSystemService(android.app.NotificationManager.class);
                manager.createNotificationChannel(channel);
            }

            String CHANNEL_ID = "ForegroundServiceChannel";
            Intent notificationIntent = new Intent(this, HotelInfoStartPageActivity.class);

            PendingIntent contentIntent = null;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                // This status intent has no one-shot flag, unlike the alarm intents, so tapping it
                // can open the start page more than once.
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
            } else {
                contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
            }

            Builder noti = new Builder(this, CHANNEL_ID);
            noti.setContentTitle(this.getResources().getString(R.string.self_protection_service_runs));
            noti.setContentText(input);
            noti.setSmallIcon(R.drawable.heart_58_48);
            noti.setContentIntent(contentIntent);

            // Id 1 keeps this status notification separate from the ids 5467 to 5469 used by the
            // alarms and reminders.
            startForeground(1, noti.build());
        } catch (Exception e){
            Logger2.error("ContactTracingService", "Exception!!!", e);
        }

        // The first start begins the tracing loop; its first tick runs 10 s later.
        if (!active) {
            active = true;
            handler.postDelayed(task, 10000);
        }

        // The system does not recreate the service after killing it; the loop resumes only when
        // something calls startService again.
        return START_NOT_STICKY;
    }
}
