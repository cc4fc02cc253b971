/*
 * Checks stored self-protection settings each time the broadcast arrives and posts notifications
 * for due pill times, interval reminders, fast movement, a custom reminder and close Bluetooth
 * contacts. onReceive drives everything: it drops repeats, reads settings and history from
 * PushHistoryDB, and calls showReminder for the four numbered reminders and the custom one. Every
 * posted notification is written back as a "reminder" record with a minute-resolution timestamp,
 * and later passes read these records to hold back repeats. Static fields carry the database
 * handle, notification manager, last receive time and Bluetooth scan state from one broadcast to
 * the next. onReceive must assign pushHistory before showReminder or latestReminderTime are used.
 */
package com.cyrotia.audioguide.services;

import androidx.core.app.NotificationCompat.BigTextStyle;
import androidx.core.app.NotificationCompat.Builder;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;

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
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import logging.Logger2;
import bluetooth.BluetoothContactScanner;
import app.imageloader.BitmapDecoder;

/**
 * Stateless apart from its static fields, so every instance the system creates shares the same
 * throttle time, scan toggle and cached handles.
 */
public class HealthAlarmReceiver extends BroadcastReceiver
{
    /**
     * Fetched lazily by whichever notification path runs first, then reused by all three
     * notification kinds.
     */
    public static NotificationManager notificationManager;
    /**
     * Created when proximity detection is on and Bluetooth is enabled, and set back to null
     * whenever either condition fails, so a later enable starts with a new scanner.
     */
    public static BluetoothContactScanner proximityMonitor;

    /**
     * Assigned on the first accepted broadcast; showReminder and latestReminderTime read it
     * directly and depend on that assignment having happened.
     */
    public static PushHistoryDB pushHistory;
    /**
     * SystemClock.uptimeMillis of the last broadcast that was not ignored; 0 until the first one
     * in this process, which turns off the 20-second check.
     */
    public static long lastReceiveTime;
    /**
     * True between startScan and the stopScan of the next accepted broadcast, so scan windows
     * alternate with evaluation passes.
     */
    public static boolean proximityActive;

    /**
     * Posts reminder number reminderIndex (1 to 5) under a shared notification id and logs it
     * under reminderId, which latestReminderTime later uses to find when this reminder last fired.
     * Any failure, including an index outside 1..5 or a null pushHistory, is caught and logged,
     * and then nothing is shown or stored.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void showReminder(final String reminderId, final int reminderIndex)
    {
        try
        {
            // Slots 0 to 3 hold the fixed texts for reminders 1 to 4; slot 4 holds the user's
            // custom text and stays empty when none is stored.
            final String[] texts = new String[5];
            texts[0] = AGApplication.instance.getResources().getString(R.string.reminder_text_1);
            texts[1] = AGApplication.instance.getResources().getString(R.string.reminder_text_2);
            texts[2] = AGApplication.instance.getResources().getString(R.string.reminder_text_3);
            texts[3] = AGApplication.instance.getResources().getString(R.string.reminder_text_4);
            texts[4] = "";
            // The same record onReceive checks for non-blank text before it will call this with
            // index 5.
            SelfProtectionData rem = pushHistory.getSelfProtectionData("item2_det5_text");
            if (rem != null && rem.getParam1() != null)
                texts[4] = rem.getParam1();

            String[] notificationChannelIds = { "notify_002" };
            // The system service is looked up once and kept in the static field for later calls.
            if (notificationManager == null)
                notificationManager = (NotificationManager)AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
            // Every reminder kind uses this one id, so a reminder posted later in the same pass
            // replaces an earlier one on screen, although each is still logged.
            int notificationId = 5468;

            // notification channels are required since Oreo
            String notificationChannelId = notificationChannelIds[0];
            // Before Oreo the builder ignores the channel id. From Oreo on, creating a channel
            // whose id already exists keeps the importance it already has, so repeating this on
            // each call is harmless.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                notificationChannelId = "my_channel_id_2";
                CharSequence channelName = "Self protection alarm";
                int importance = NotificationManager.IMPORTANCE_HIGH;
                NotificationChannel mChannel = new NotificationChannel(notificationChannelId, channelName, importance);
                notificationManager.createNotificationChannel(mChannel);
            }

            Builder mBuilder = new Builder(AGApplication.instance, notificationChannelId);

            Intent resultIntent = null;
            // Either opens the self-protection screen directly, clearing activities above it, or
            // opens the start page with a flag telling it a warning arrived.
            if (AGApplication.openSelfProtectionDirectly)
            {
                resultIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            else
            {
                resultIntent = new Intent(AGApplication.instance, HotelInfoStartPageActivity.class);
                Bundle b = new Bundle();
                b.putBoolean("wasSelfProtectionWarningArrived", true);
                resultIntent.putExtras(b);
            }
            PendingIntent resultPendingIntent;
            // Request code 0 and an intent compared without its extras mean all notifications that
            // open the same activity share one PendingIntent; FLAG_UPDATE_CURRENT refreshes its
            // extras and FLAG_ONE_SHOT lets it fire only once. FLAG_IMMUTABLE exists only from API
            // 23, hence the split.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            else
                resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

            // Index 1 selects texts[0]; index 5 selects the custom text in texts[4].
            String text = texts[reminderIndex - 1];
            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            BigTextStyle bigtextstyle = new BigTextStyle();
            bigtextstyle.bigText(text);
            bigtextstyle.setBigContentTitle("Reminder");
            bigtextstyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));

            // Defaults, maximum priority and sound govern alerting before Oreo; from Oreo on the
            // channel's high importance governs it instead.
            mBuilder.setDefaults(Notification.DEFAULT_ALL);
            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setSmallIcon(R.drawable.check_mark_48);
            mBuilder.setContentTitle("Reminder");
            mBuilder.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
            mBuilder.setPriority(Notification.PRIORITY_MAX);
            mBuilder.setCategory("service");
            mBuilder.setStyle(bigtextstyle);
            mBuilder.setSound(notificationSound);
            mBuilder.setAutoCancel(true);

            // Posting with an id already shown updates that notification in place rather than
            // adding a second one.
            notificationManager.notify(notificationId, mBuilder.build());

            // log notification
            SelfProtectionData rem2 = new SelfProtectionData();
            Date utcnow = new Date();

            // The log entry stores the time in param3 as local "yyyy-MM-dd HH:mm", the same format
            // latestReminderTime parses, so the interval checks work at whole-minute resolution.
            rem2.setId(BitmapDecoder.newId());
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
            String now = formatter.format(utcnow);
            rem2.setParam3(now);
            rem2.setParam5("reminder");
            rem2.setParam6(reminderId);

            // Stored after notify, so if posting throws, no reminder record is written and the
            // next pass is not held back.
            pushHistory.insertOrUpdateSelfProtectionItem(rem2);
            pushHistory.insertOrUpdateEventNotification();
        }
        catch (Exception e)
        {
            // Failures here are only logged; the caller's remaining checks still run.
            Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
        }
    }

    /**
     * Elapsed whole minutes from begin to end; TimeUnit.convert truncates toward zero, so 119,999
     * ms gives 1, and end before begin gives a negative count.
     */
    public static long minutesBetween(final Date begin, final Date end)
    {
        final long MINUTES = TimeUnit.MINUTES.convert(end.getTime() - begin.getTime(), TimeUnit.MILLISECONDS);
        return MINUTES;
    }

    /**
     * Returns the later of two times: the item's own param3 and the param3 of the last reminder
     * logged for this item. Either may be missing or unparseable, and it returns null when both
     * are, which callers treat as "never reminded".
     */
    public static Date latestReminderTime(final SelfProtectionData item)
    {
        Date latestDateTime = null;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        // date from own property
        Date itemTime = null;
        // An unparseable param3 is ignored silently and leaves itemTime null.
        String dateText = item.getParam3();
        if (dateText != null)
        {
            try { itemTime = formatter.parse(dateText); }
            catch (Exception ex) {}
        }

        // date from last reminder
        Date lastReminderTime = null;
        try
        {
            // Takes the number after the first underscore, so "checkbox2_3" yields 3 and rebuilds
            // the key "checkbox2_3", the same reminderId showReminder stores in param6. An id
            // without an underscore or without a number throws here, which is logged and leaves
            // lastReminderTime null.
            final int sourceItemId = Integer.parseInt(item.getId().split("_")[1]);
            final String reminderBySourceItemId = "checkbox2_" + sourceItemId;
            SelfProtectionData lastReminderItem = pushHistory.getLastReminder(reminderBySourceItemId);
            dateText = lastReminderItem != null ? lastReminderItem.getParam3() : null;
            if (dateText != null)
                lastReminderTime = formatter.parse(dateText);
        }
        catch (Exception e)
        {
            Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
        }

        // choose latest date if both are not null
        if (itemTime != null && lastReminderTime != null)
            latestDateTime = itemTime.after(lastReminderTime) ? itemTime : lastReminderTime;
        else
            latestDateTime = itemTime != null ? itemTime : lastReminderTime;
        // If only one time parsed, that one is returned; when both are equal, lastReminderTime is
        // returned.
        return latestDateTime;
    }

    /**
     * Runs every check in a fixed order: pill alarms at any hour, then, only inside the user's
     * daytime window, the numbered reminders, the movement check, the custom reminder, reminder
     * cleanup and the Bluetooth scan toggle. Outside that window any running scan is stopped. A
     * settings record whose param1 is not a valid index into its options array throws out of this
     * method and ends the pass.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public final void onReceive(Context context, Intent intent)
    {
        // Uptime stops during deep sleep, so the 20 s gap is measured in awake time. Example: last
        // accepted at 100,000 ms, now 115,000 ms, below the 120,000 limit, so the broadcast is
        // dropped.
        long nowMs = SystemClock.uptimeMillis();
        if (lastReceiveTime > 0)
        {
            long limitMs = lastReceiveTime + 20000;
            if (nowMs < limitMs)
            {
                // ignore calls within 20 seconds of the previous one
                return;
            }
        }
        lastReceiveTime = nowMs;

        // Must happen before any check below, because showReminder and latestReminderTime use this
        // field without checking it.
        if (pushHistory == null)
            pushHistory = PushHistoryDB.getInstance();

        // Today's date and one fixed "now" are taken once, so every pill time in this pass is
        // compared with the same instant.
        Calendar calendar = new GregorianCalendar();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);
        long nowMillis = calendar.getTimeInMillis();

        // check pill alarms
        final HashSet<String> hit_pillSettings = new HashSet<String>();
        // A pill setting counts as enabled unless param1 is null or "off"; each setting is added
        // at most once per pass, because the set removes duplicates.
        final List<SelfProtectionData> pillItems = pushHistory.getAllSelfProtectionItems("pillsetting");
        for (SelfProtectionData iter : pillItems)
        {
            if (iter.getParam1() == null || iter.getParam1().equals("off"))
                continue; // disabled
            String times = iter.getParam3();
            if (times != null && !times.isEmpty())
            {
                // param3 lists the day's times as "HH:mm" entries joined by '|', for example
                // "08:00|20:30"; a malformed entry throws, is logged, and only that entry is
                // skipped.
                String[] parts = times.split("\\|");
                for (String part : parts)
                {
                    try
                    {
                        String[] parts2 = part.split(":");
                        // Starts from today's midnight and applies the entry's hour and minute, so
                        // every time is checked against today only.
                        GregorianCalendar pillCal = new GregorianCalendar(y, m, d);
                        int hh = Integer.parseInt(parts2[0]);
                        pillCal.set(Calendar.HOUR, hh);
                        int mm = Integer.parseInt(parts2[1]);
                        pillCal.set(Calendar.MINUTE, mm);
                        pillCal.set(Calendar.SECOND, 0);

                        long pillMs = pillCal.getTimeInMillis();
                        long diffMs = Math.abs(pillMs - nowMillis);
                        // Fires when the time falls within 90 s before or after now; for example,
                        // 08:00 matches from 07:58:30 up to 08:01:30, exclusive at both ends.
                        if (diffMs < 90000)
                        {
                            // within 90 seconds
                            if (!pushHistory.wasStoredPillReminderJustNow(iter.getId()))
                                hit_pillSettings.add(iter.getId());
                            // Stops at the first matching time even when the duplicate check
                            // rejects it, so at most one time per setting is considered.
                            break;
                        }
                    }
                    catch (Exception e)
                    {
                        Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
                    }
                }
            }
        }
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // Every hit uses notification id 5469, so with several due pills only the last one stays
        // visible, while each one gets its own log record.
        for (final String pillId : hit_pillSettings)
        {
            try
            {
                SelfProtectionData pillItem = pushHistory.getSelfProtectionData(pillId);

                // Evaluates to "notify_0010" before Oreo and "my_channel_id0" from Oreo on,
                // separate from the channels used for reminders and proximity alarms.
                String[] notificationChannelIds = { "notify_001"+0 };
                if (notificationManager == null)
                    notificationManager = (NotificationManager)AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                // A separate id from reminders (5468) and proximity alarms (5467), so a pill alarm
                // does not replace those.
                int notificationId = 5469;

                // notification channels are required since Oreo
                String notificationChannelId = notificationChannelIds[0];
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                {
                    notificationChannelId = "my_channel_id"+0;
                    CharSequence channelName = "Self protection alarm";
                    int importance = NotificationManager.IMPORTANCE_HIGH;
                    NotificationChannel mChannel = new NotificationChannel(notificationChannelId, channelName, importance);
                    notificationManager.createNotificationChannel(mChannel);
                }

                Builder mBuilder = new Builder(AGApplication.instance, notificationChannelId);

                Intent resultIntent = null;
                if (AGApplication.openSelfProtectionDirectly)
                {
                    resultIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                }
                else
                {
                    resultIntent = new Intent(AGApplication.instance, HotelInfoStartPageActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("wasSelfProtectionWarningArrived", true);
                    resultIntent.putExtras(b);
                }
                PendingIntent resultPendingIntent;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                else
                    resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                final String title = AGApplication.instance.getResources().getString(R.string.take_medication);
                // A pill setting with no name in param2 shows a generic text instead.
                final String text = pillItem.getParam2() == null ? AGApplication.instance.getResources().getString(R.string.pills_not_named) : pillItem.getParam2();
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                BigTextStyle bigtextstyle = new BigTextStyle();
                bigtextstyle.bigText(text);
                bigtextstyle.setBigContentTitle(title);
                bigtextstyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));

                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                mBuilder.setContentIntent(resultPendingIntent);
                mBuilder.setSmallIcon(R.drawable.pill_2_48);
                mBuilder.setContentTitle(title);
                mBuilder.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
                mBuilder.setPriority(Notification.PRIORITY_MAX);
                mBuilder.setCategory("service");
                mBuilder.setStyle(bigtextstyle);
                mBuilder.setSound(notificationSound);
                mBuilder.setAutoCancel(true);

                notificationManager.notify(notificationId, mBuilder.build());

                // log notification
                SelfProtectionData rem2 = new SelfProtectionData();
                Date utcnow = new Date();

                // param7 records which pill setting fired, and param6 "pills" separates these
                // records from the numbered reminders.
                rem2.setId(BitmapDecoder.newId());
                String now = formatter.format(utcnow);
                rem2.setParam3(now);
                rem2.setParam5("reminder");
                rem2.setParam6("pills");
                rem2.setParam7(pillId);

                pushHistory.insertOrUpdateSelfProtectionItem(rem2);
                pushHistory.insertOrUpdateEventNotification();
            }
            catch (Exception e)
            {
                Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
            }
        }

        // get timings from settings
        int morningStartHour = HotelInfoSelfProtectionActivity.morningHourOptions[0];
        // Defaults apply when the user never chose a value; a stored choice is an index into the
        // same option arrays.
        int eveningEndHour = HotelInfoSelfProtectionActivity.eveningHourOptions[2];
        SelfProtectionData tmp = pushHistory.getSelfProtectionData("item3_det1");
        SelfProtectionData tmp2 = pushHistory.getSelfProtectionData("item3_det2");

        // param1 must parse as an index into the array, for example "1" picks the second option.
        if (tmp != null)
            morningStartHour = HotelInfoSelfProtectionActivity.morningHourOptions[Integer.parseInt(tmp.getParam1())];
        if (tmp2 != null)
            eveningEndHour = HotelInfoSelfProtectionActivity.eveningHourOptions[Integer.parseInt(tmp2.getParam1())];

        // get current time
        Date now = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(now);
        int currentHour = cal.get(Calendar.HOUR_OF_DAY);

        // The window includes the start hour and excludes the end hour; with 7 and 22, 21:59 is
        // inside and 22:00 is outside.
        if (currentHour < eveningEndHour && currentHour >= morningStartHour)
        {
            // within operational timeframe...
            // check first reminder
            tmp = pushHistory.getSelfProtectionData("checkbox2_1");
            // Reminders 1 to 3 and the custom one share one rule: enabled, and the chosen option
            // value in minutes has passed since the latest of the item's own timestamp and its
            // last logged reminder.
            if (tmp != null && tmp.getParam1().equals("on"))
            {
                // reminder is enabled
                // check validity periode
                int value = HotelInfoSelfProtectionActivity.hourDelayOptions1[1];
                // item2_det1 holds the chosen interval index for reminder 1; without it the second
                // option is used.
                tmp2 = pushHistory.getSelfProtectionData("item2_det1");
                if (tmp2 != null)
                    value = HotelInfoSelfProtectionActivity.hourDelayOptions1[Integer.parseInt(tmp2.getParam1())];
                // A null result means no time is known, and the reminder fires at once.
                Date dt = latestReminderTime(tmp);
                boolean ok = true;
                if (dt != null)
                {
                    Date limit = new Date();
                    TimeUnit unit = TimeUnit.MINUTES;
                    final long minutes = minutesBetween(dt, limit);
                    // With value 60 and a last time of 10:00, at 10:45 the 45 elapsed minutes are
                    // below 60 and nothing fires; from 11:00 it fires again.
                    ok = minutes < value ? false : true;
                }

                if (ok == true)
                {
                    // no recent reminder, show new reminder
                    showReminder("checkbox2_1", 1);
                }
            }

            // check second reminder
            tmp = pushHistory.getSelfProtectionData("checkbox2_2");
            if (tmp != null && tmp.getParam1().equals("on"))
            {
                // reminder is enabled
                // check validity periode
                int value = HotelInfoSelfProtectionActivity.hourDelayOptions2[1];
                tmp2 = pushHistory.getSelfProtectionData("item2_det2");
                if (tmp2 != null)
                    value = HotelInfoSelfProtectionActivity.hourDelayOptions2[Integer.parseInt(tmp2.getParam1())];
                Date dt = latestReminderTime(tmp);
                boolean ok = true;
                if (dt != null)
                {
                    Date limit = new Date();
                    TimeUnit unit = TimeUnit.MINUTES;
                    final long minutes = minutesBetween(dt, limit);
                    ok = minutes < value ? false : true;
                }

                if (ok == true)
                {
                    // no recent reminder, show new reminder
                    showReminder("checkbox2_2", 2);
                }
            }

            // check third reminder
            tmp = pushHistory.getSelfProtectionData("checkbox2_3");
            if (tmp != null && tmp.getParam1().equals("on"))
            {
                // reminder is enabled
                // check validity periode
                int value = HotelInfoSelfProtectionActivity.hourDelayOptions3[1];
                tmp2 = pushHistory.getSelfProtectionData("item2_det3");
                if (tmp2 != null)
                    value = HotelInfoSelfProtectionActivity.hourDelayOptions3[Integer.parseInt(tmp2.getParam1())];
                Date dt = latestReminderTime(tmp);
                boolean ok = true;
                if (dt != null)
                {
                    Date limit = new Date();
                    TimeUnit unit = TimeUnit.MINUTES;
                    final long minutes = minutesBetween(dt, limit);
                    ok = minutes < value ? false : true;
                }

                if (ok == true)
                {
                    // no recent reminder, show new reminder
                    showReminder("checkbox2_3", 3);
                }
            }

            // check fourth reminder (movement speed)
            tmp = pushHistory.getSelfProtectionData("checkbox2_4");
            // Read before the enabled check, because the same value also limits how much location
            // history is kept.
            int value = HotelInfoSelfProtectionActivity.hourDelayOptions4[1];
            tmp2 = pushHistory.getSelfProtectionData("item2_det4");
            if (tmp2 != null)
                value = HotelInfoSelfProtectionActivity.hourDelayOptions4[Integer.parseInt(tmp2.getParam1())];
            // Pruned on every pass inside the window, whether or not the movement reminder is
            // enabled.
            pushHistory.deleteOldLocations(value);
            if (tmp != null && tmp.getParam1().equals("on"))
            {
                // reminder is enabled
                // check validity periode
                Date dt = latestReminderTime(tmp);
                boolean ok = true;
                if (dt != null)
                {
                    Date limit = new Date();
                    TimeUnit unit = TimeUnit.MINUTES;
                    final long minutes = minutesBetween(dt, limit);
                    ok = minutes < value ? false : true;
                }

                if (ok == true)
                {
                    SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Each location record carries its time as "yyyy-MM-dd HH:mm:ss" in the id,
                    // latitude in param1 and longitude in param2; the loop assumes they come in
                    // time order.
                    List<SelfProtectionData> locations = pushHistory.getLocations();

                    // average the stored locations into segments
                    double latsum = 0;
                    double lonsum = 0;
                    int counter = 0;
                    Date lastTime = null;
                    long minutes = 0;
                    ArrayList<Location> segments = new ArrayList<Location>();
                    ArrayList<Long> segmentTimes = new ArrayList<Long>();
                    // Groups consecutive samples, averages each group into one segment, and
                    // records in segmentTimes the minutes that group spans, counted from the
                    // previous group's last sample. Samples left over at the end that do not
                    // complete a group are dropped.
                    for (SelfProtectionData l : locations)
                    {
                        counter++;
                        // Resets at the first sample of every group, since counter returns to 0
                        // after each segment is emitted.
                        if (counter == 1)
                        {
                            minutes = 0;
                        }
                        // Used when a sample has no parseable time or no earlier timed sample, so
                        // the group size then stays at 10.
                        long stepMinutes = 2;
                        try
                        {
                            String parts = l.getId();
                            Date thisTime = null;

                            if (parts != null)
                            {
                                try { thisTime = formatter2.parse(parts); }
                                catch (Exception ex) {}
                            }

                            if (thisTime != null)
                            {
                                if (lastTime != null)
                                {
                                    TimeUnit unit = TimeUnit.MINUTES;
                                    stepMinutes = minutesBetween(lastTime, thisTime);
                                    minutes += stepMinutes; // cumulative
                                }

                                lastTime = thisTime;
                            }
                            // A coordinate that does not parse throws after counter was already
                            // raised, so that sample still counts toward the group size but not
                            // toward the sums.
                            latsum = latsum + Double.parseDouble(l.getParam1());
                            lonsum = lonsum + Double.parseDouble(l.getParam2());

                            // fewer samples per segment when samples are further apart
                            int reduceCount = 10;
                            // The group size depends only on the gap before the current sample: up
                            // to 4 minutes gives 10, 5 to 8 gives 4, above 8 gives 2. A group
                            // already larger than a newly lowered size closes at once.
                            if (stepMinutes > 4)
                                reduceCount = 4;
                            if (stepMinutes > 8)
                                reduceCount = 2;

                            // Example: ten samples two minutes apart close a group whose averaged
                            // position spans 18 minutes, or 20 minutes if a previous group ended
                            // two minutes before it.
                            if (counter >= reduceCount)
                            {
                                latsum = latsum / counter;
                                lonsum = lonsum / counter;

                                Location cru = new Location("gps");
                                cru.setLatitude(latsum);
                                cru.setLongitude(lonsum);

                                segments.add(cru);
                                segmentTimes.add(minutes);
                                latsum = 0;
                                lonsum = 0;
                                counter = 0;
                            }
                        }
                        catch (Exception e)
                        {
                            Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
                        }
                    }

                    boolean tooFast = false;
                    // Needs at least two segments; with fewer, the movement reminder cannot fire.
                    if (segments.size() >= 2)
                    {
                        // speed limit in meters per averaged segment time
                        final double SPEED_LIMIT = 16.666666666666668;
                        for (int i = 0; i < segments.size() - 1; i++)
                        {
                            try
                            {
                                float meters = segments.get(i).distanceTo(segments.get(i + 1));
                                // Spans of the two neighbouring segments are averaged; with spans
                                // 10 and 20, tt is 15.
                                double tt = ((double)segmentTimes.get(i) + segmentTimes.get(i + 1)) / 2.0;
                                // Example: segments 600 m apart with tt 15 give 40, above the
                                // limit, so the reminder fires. A zero tt makes any nonzero
                                // distance infinite and therefore over the limit.
                                double speed = meters / tt;
                                if (speed > SPEED_LIMIT)
                                {
                                    tooFast = true;
                                    break;
                                }
                            }
                            catch (Exception ex)
                            {
                                Logger2.error("HealthAlarmReceiver", "Exception!!!", ex);
                            }
                        }
                    }
                    if (tooFast == true)
                    {
                        // moved too fast between segments, show new reminder
                        showReminder("checkbox2_4", 4);
                    }
                }
            }

            // check custom reminder
            tmp = pushHistory.getSelfProtectionData("checkbox2_5");
            tmp2 = pushHistory.getSelfProtectionData("item2_det5_text");
            // Enabled only with a non-blank custom text as well, since showReminder shows exactly
            // that text for index 5.
            if (tmp != null && tmp.getParam1().equals("on") && tmp2 != null && tmp2.getParam1() != null && !tmp2.getParam1().trim().isEmpty())
            {
                // custom reminder is enabled
                // check validity periode
                int customValue = HotelInfoSelfProtectionActivity.hourDelayOptions5[1];
                tmp2 = pushHistory.getSelfProtectionData("item2_det5");
                if (tmp2 != null)
                    customValue = HotelInfoSelfProtectionActivity.hourDelayOptions5[Integer.parseInt(tmp2.getParam1())];

                Date dt = latestReminderTime(tmp);
                boolean ok = true;
                if (dt != null)
                {
                    Date limit = new Date();
                    TimeUnit unit = TimeUnit.MINUTES;
                    final long minutes = minutesBetween(dt, limit);
                    ok = minutes < customValue ? false : true;
                }

                if (ok == true)
                {
                    // no recent reminder, show new reminder
                    showReminder("checkbox2_5", 5);
                }
            }

            // delete old reminders
            pushHistory.deleteOldReminders(3);

            // proximity detection
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // Without an enabled adapter, scanning is stopped and the scanner dropped by the else
            // branch below.
            boolean hasNeededBtStuff =  mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
            if (hasNeededBtStuff)
            {
                tmp = pushHistory.getSelfProtectionData("item1");
                // Only this branch returns early; every other route falls through to the code that
                // stops any active scan.
                if (tmp != null && tmp.getParam1().equals("on"))
                {
                    // scanning alternates between active and evaluated on each call
                    if (proximityMonitor == null)
                        proximityMonitor = new BluetoothContactScanner();
                    // Each accepted broadcast flips the state: one starts a scan, the next stops
                    // it and evaluates the contacts gathered in between, so a window lasts at
                    // least the 20 s throttle.
                    if (proximityActive == true)
                    {
                        proximityActive = false;
                        proximityMonitor.stopScan();

                        // Despite their names, the first value is compared as minutes of one long
                        // contact, the second as minutes of each short contact, the third as
                        // metres of distance and the fourth as minutes between proximity alarms.
                        int millisec_part1 = HotelInfoSelfProtectionActivity.reminderMinuteOptions[0];
                        int duration_part2 = HotelInfoSelfProtectionActivity.proximityMinuteOptions[0];
                        int millisec_part3 = HotelInfoSelfProtectionActivity.shortReminderOptions[0];
                        int countdown_part3 = HotelInfoSelfProtectionActivity.shortDelayMinuteOptions[1];
                        SelfProtectionData tmpProx = pushHistory.getSelfProtectionData("item1_det1");
                        SelfProtectionData tmp2Prox = pushHistory.getSelfProtectionData("item1_det2");

                        SelfProtectionData tmp2Prox3 = pushHistory.getSelfProtectionData("item1_det3");
                        SelfProtectionData tmp2Prox4 = pushHistory.getSelfProtectionData("item1_det4");

                        // Each stored param1 must be a numeric index into its option array;
                        // anything else throws out of onReceive.
                        if (tmpProx != null)
                            millisec_part1 = HotelInfoSelfProtectionActivity.reminderMinuteOptions[Integer.parseInt(tmpProx.getParam1())];
                        if (tmp2Prox != null)
                            duration_part2 = HotelInfoSelfProtectionActivity.proximityMinuteOptions[Integer.parseInt(tmp2Prox.getParam1())];
                        if (tmp2Prox3 != null)
                            millisec_part3 = HotelInfoSelfProtectionActivity.shortReminderOptions[Integer.parseInt(tmp2Prox3.getParam1())];
                        if (tmp2Prox4 != null)
                            countdown_part3 = HotelInfoSelfProtectionActivity.shortDelayMinuteOptions[Integer.parseInt(tmp2Prox4.getParam1())];

                        // check last timestamp plus count and duration
                        boolean ok = false;

                        SimpleDateFormat formatter2 = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                        // item1's own param3 and the last logged proximity alarm are combined into
                        // the earliest time from which contacts are counted.
                        String dateText = tmp.getParam3();
                        Date latest = null;
                        if (dateText != null)
                        {
                            try { latest = formatter2.parse(dateText); }
                            catch (Exception ex) {}
                        }
                        SelfProtectionData lastReminderProx = pushHistory.getLastReminder("proximity");
                        dateText = lastReminderProx != null ? lastReminderProx.getParam3() : null;
                        Date latest2 = null;
                        if (dateText != null)
                        {
                            try { latest2 = formatter2.parse(dateText); }
                            catch (Exception ex) {}
                        }
                        // Takes the later of the two, and falls back to the alarm time when item1
                        // has none; both may stay null.
                        if (latest == null || (latest2 != null && !latest.after(latest2)))
                            latest = latest2;

                        boolean allow_reset = true;
                        // After an alarm, contacts are not evaluated again until countdown_part3
                        // minutes have passed; with no alarm on record, evaluation is always
                        // allowed.
                        if (latest2 != null)
                        {
                            Date limit = new Date();
                            TimeUnit unit = TimeUnit.MINUTES;
                            final long minutes = minutesBetween(latest2, limit);
                            allow_reset = minutes < countdown_part3 ? false : true;
                        }

                        if (allow_reset == true)
                        {
                            int counter = 0;
                            // Only contacts that started after the latest time count, so contacts
                            // already behind an alarm do not trigger another.
                            List<SelfProtectionData> items = pushHistory.getContactsStartedAfterDate(latest);

                            // now search for a suitable encounter
                            for (SelfProtectionData item : items)
                            {
                                try
                                {
                                    // estimate distance from the signal strength
                                    int rssi = Integer.parseInt(item.getParam6());
                                    // A log-distance estimate with -69 dBm at 1 m and exponent 2:
                                    // rssi -89 gives 10^1 = 10 m, and rssi -69 gives 1 m.
                                    double meters = Math.pow(10, (-69 - rssi) / (10* 2.0));
                                    if (meters <= millisec_part3)
                                    {
                                        // param4 is treated as a sighting count, two minutes
                                        // apart: 6 sightings give (6 - 1) * 120 = 600 s, meeting a
                                        // 10-minute long-contact option.
                                        final int secondsOverheard = (Integer.parseInt(item.getParam4()) - 1) * 120;
                                        // one long contact is enough
                                        if (secondsOverheard >= millisec_part1 * 60)
                                        {
                                            ok = true;
                                            break;
                                        }
                                        // count shorter contacts
                                        if (secondsOverheard >= duration_part2 * 60)
                                            counter = counter + 1;
                                        // Two short contacts within range are enough, even when
                                        // neither reaches the long-contact length.
                                        if (counter >= 2)
                                        {
                                            ok = true;
                                            break;
                                        }
                                    }
                                }
                                catch (Exception e)
                                {
                                    Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
                                }
                            }
                        }
                        if (ok == true)
                        {
                            // no recent reminder, show new reminder
                            try
                            {
                                // Index 1 is the pre-Oreo channel id and index 0 the Oreo channel,
                                // which is separate from the pill and reminder channels.
                                String[] notificationChannelIds = { "my_channel_id", "notify_001" };
                                if (notificationManager == null)
                                    notificationManager = (NotificationManager)AGApplication.instance.getSystemService(Context.NOTIFICATION_SERVICE);
                                // Fixed id, so a new proximity alarm replaces the previous one
                                // instead of stacking.
                                int notificationId = 5467;

                                // notification channels are required since Oreo
                                String notificationChannelId = notificationChannelIds[1];
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                                {
                                    notificationChannelId = notificationChannelIds[0];
                                    CharSequence channelName = "Self protection alarm";
                                    int importance = NotificationManager.IMPORTANCE_HIGH;
                                    NotificationChannel mChannel = new NotificationChannel(notificationChannelId, channelName, importance);
                                    notificationManager.createNotificationChannel(mChannel);
                                }

                                Builder mBuilder = new Builder(AGApplication.instance, notificationChannelId);

                                Intent resultIntent = null;
                                if (AGApplication.openSelfProtectionDirectly)
                                {
                                    resultIntent = new Intent(AGApplication.instance, HotelInfoSelfProtectionActivity.class);
                                    resultIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                }
                                else
                                {
                                    resultIntent = new Intent(AGApplication.instance, HotelInfoStartPageActivity.class);
                                    Bundle b = new Bundle();
                                    b.putBoolean("wasSelfProtectionWarningArrived", true);
                                    resultIntent.putExtras(b);
                                }
                                PendingIntent resultPendingIntent;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                                else
                                    resultPendingIntent = PendingIntent.getActivity(AGApplication.instance, 0, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

                                String title = AGApplication.instance.getResources().getString(R.string.proximity_alarm_title);
                                String text = AGApplication.instance.getResources().getString(R.string.proximity_alarm_text);
                                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                                BigTextStyle bigtextstyle = new BigTextStyle();
                                bigtextstyle.bigText(text);
                                bigtextstyle.setBigContentTitle(title);
                                bigtextstyle.setSummaryText(AGApplication.instance.getResources().getString(R.string.self_protection));

                                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                                mBuilder.setContentIntent(resultPendingIntent);
                                mBuilder.setSmallIcon(R.drawable.group_48);
                                mBuilder.setContentTitle(title);
                                mBuilder.setContentText(AGApplication.instance.getResources().getString(R.string.proximity_alarm_title_2));
                                mBuilder.setPriority(Notification.PRIORITY_MAX);
                                mBuilder.setCategory("service");
                                mBuilder.setStyle(bigtextstyle);
                                mBuilder.setSound(notificationSound);
                                mBuilder.setAutoCancel(true);

                                notificationManager.notify(notificationId, mBuilder.build());

                                // log notification
                                SelfProtectionData rem = new SelfProtectionData();
                                Date utcnow = new Date();

                                rem.setId(BitmapDecoder.newId());
                                // param6 "proximity" is the key getLastReminder uses above to find
                                // this alarm on later passes.
                                String now2 = formatter2.format(utcnow);
                                rem.setParam3(now2);
                                rem.setParam5("reminder");
                                rem.setParam6("proximity");

                                pushHistory.insertOrUpdateSelfProtectionItem(rem);
                                pushHistory.insertOrUpdateEventNotification();
                            }
                            catch (Exception e)
                            {
                                Logger2.error("HealthAlarmReceiver", "Exception!!!", e);
                            }
                        }

                        // delete old contacts
                        int deleteOlderThan = (int)((float)countdown_part3 * 1.2f);
                        // Contacts are kept a bit longer than the alarm interval; with 30 minutes,
                        // 30 * 1.2 gives 36, and 7 gives 8.4, truncated to 8.
                        pushHistory.deleteOldContacts(deleteOlderThan);
                    }
                    else
                    {
                        // becomes active now
                        proximityActive = true;
                        // Only starts scanning here; this pass does no evaluation, because the
                        // scan window begins now.
                        proximityMonitor.startScan();
                    }
                    // Keeps the scanner and its state alive for the next broadcast by skipping the
                    // teardown below.
                    return;
                }
            }

            // only deactivate, set to null
            if (proximityActive == true)
            {
                // Reached when Bluetooth is on but proximity detection is off; a scan started
                // earlier is stopped before the scanner is dropped.
                proximityActive = false;
                if (proximityMonitor != null)
                    proximityMonitor.stopScan();
            }
            // Dropping the scanner means re-enabling detection later begins with a fresh scan
            // window.
            proximityMonitor = null;
        }
        else
        {
            // only deactivate, set to null
            if (proximityActive == true)
            {
                // Outside the daytime window no scan keeps running; the next pass inside the
                // window starts a new one.
                proximityActive = false;
                if (proximityMonitor != null)
                    proximityMonitor.stopScan();
            }
            proximityMonitor = null;
        }
    }
}
