/*
 * Checks that a pill setting stored in PushHistoryDB turns into a medication reminder notification
 * when the health alarm fires. Each test resets the singletons through HealthState.freshProcess
 * and stores one pill with storePill. alarmGoesOff then schedules through
 * AGApplication.scheduleHealthAlarm, fires every scheduled alarm on the shadow AlarmManager and
 * drains the main looper. The assertions read what was posted under PILL_NOTIFICATION and, in one
 * case, the reminders history. The cases are: a named pill due now, an unnamed pill due now, a
 * switched-off pill, and a pill due two hours later.
 */
package com.cyrotia.audioguide.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.SelfProtectionData;
import com.cyrotia.audioguide.data.sqllite.PushHistoryDB;
import com.cyrotia.audioguide.london.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/**
 * Pill reminders (jobs §N): a medication set for now, the health alarm goes off, and the reminder
 * notification is posted.
 */
@RunWith(RobolectricTestRunner.class)
public class PillReminderAlarmTest {

    /** the id every medication reminder is posted under */
    private static final int PILL_NOTIFICATION = 5469;

    /**
     * The application is fetched anew in each setUp, because each test runs in a new application.
     */
    private Context app;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // This has to come before any getInstance call, or the database singleton and the receiver
        // fields left by the previous test would still be in use.
        HealthState.freshProcess();
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** A medication setting as the pill editor stores it: on/off, name, "HH:mm" times joined by "|". */
    private static void storePill(String id, String onOff, String name, String times) {
        SelfProtectionData pill = new SelfProtectionData();
        pill.setId(id);
        pill.setParam1(onOff);
        pill.setParam2(name);
        pill.setParam3(times);
        // The "pillsetting" tag in param5 marks the row as a medication setting rather than
        // another kind of self-protection item.
        pill.setParam5("pillsetting");
        PushHistoryDB.getInstance().insertOrUpdateSelfProtectionItem(pill);
    }

    /**
     * Zero-padded 24-hour hour and minute, in the same form as the stored times; for example 9:05
     * in the evening gives "21:05".
     */
    private static String now() {
        Calendar c = new GregorianCalendar();
        return String.format(Locale.US, "%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
    }

    /** Sets the health alarms as the app does and lets every one of them go off. */
    private void alarmGoesOff() {
        // Scheduling goes through the app's own entry point, so each test covers the scheduling of
        // the alarm as well as its receiving.
        AGApplication.scheduleHealthAlarm(false);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The loop runs over a copy, so it works on a fixed snapshot even if firing an alarm
        // changes the shadow's own list.
        List<ShadowAlarmManager.ScheduledAlarm> scheduled = new ArrayList<>(alarms.getScheduledAlarms());
        assertFalse("no health alarm set", scheduled.isEmpty());
        for (ShadowAlarmManager.ScheduledAlarm alarm : scheduled) {
            alarms.fireAlarm(alarm);
        }
        // Runs whatever the receivers posted to the main thread, so the notification exists before
        // the test reads it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pillDueNowPostsItsReminder() {
        // There are two times joined by "|" and only the second matches the current minute, so a
        // match later in the list must still trigger the reminder.
        storePill("pill-1", "on", "Aspirin", "03:00|" + now());

        alarmGoesOff();

        Notification posted = shadowOf(notifications).getNotification(PILL_NOTIFICATION);
        assertNotNull("no medication reminder", posted);
        // The title is the generic take-medication string, while the pill's name travels in the
        // big text.
        assertEquals(app.getString(R.string.take_medication), posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Aspirin", posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        // the reminder is kept in the history the reminders list shows
        boolean logged = false;
        // The test expects param7 of a "pills" history row to carry the id of the pill setting it
        // came from.
        for (SelfProtectionData reminder : PushHistoryDB.getInstance().getReminders("pills")) {
            logged |= "pill-1".equals(reminder.getParam7());
        }
        assertTrue("reminder not in the history", logged);
    }

    @Test
    public void pillWithoutNamePostsTheGenericLabel() {
        // With a null name, the big text must fall back to the pills_not_named string.
        storePill("pill-2", "on", null, now());

        alarmGoesOff();

        Notification posted = shadowOf(notifications).getNotification(PILL_NOTIFICATION);
        assertNotNull(posted);
        assertEquals(app.getString(R.string.pills_not_named), posted.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void switchedOffPillPostsNothing() {
        // The time matches now, so the only thing that stops the reminder is the "off" switch.
        storePill("pill-3", "off", "Vitamin C", now());

        alarmGoesOff();

        assertNull(shadowOf(notifications).getNotification(PILL_NOTIFICATION));
    }

    @Test
    public void pillDueLaterPostsNothing() {
        // Calendar.add wraps past midnight: at 23:10, two hours later gives "01:10". The stored
        // time therefore never equals the current minute.
        Calendar later = new GregorianCalendar();
        later.add(Calendar.HOUR_OF_DAY, 2);
        storePill("pill-4", "on", "Iron", String.format(Locale.US, "%02d:%02d", later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE)));

        alarmGoesOff();

        assertNull(shadowOf(notifications).getNotification(PILL_NOTIFICATION));
    }
}
