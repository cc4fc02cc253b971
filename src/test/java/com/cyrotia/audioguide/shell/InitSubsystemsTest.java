/*
 * Checks what AGApplication.initSubsystems and the self-protection start and stop leave behind,
 * read from Robolectric's shadows. Started services come from the shadow application's queue, jobs
 * from the JobScheduler, and receivers from the shadow's registration list. The static
 * subsystemsInitialized flag is cleared before each test, so every test begins as a fresh process.
 * The first test also calls initSubsystems twice to show that the second call adds nothing.
 * Another test sets a login preference to get journal tracking, and a third starts and stops the
 * self-protection service while watching the alarms.
 */
package com.cyrotia.audioguide.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.provider.MediaStore;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.services.AppDataService;
import com.cyrotia.audioguide.services.JournalTracker;
import com.cyrotia.audioguide.services.NotificationService;
import com.cyrotia.audioguide.services.PhotoSaveJobService;

import app.objects.ObjectDatabase;
import app.state.AppState;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * What AGApplication.initSubsystems starts once the permissions are settled: the notification
 * polling, the app data service, the journal tracker for a logged-in user, the media store jobs
 * of PhotoSaveJobService and the AppState receivers.
 */
@RunWith(RobolectricTestRunner.class)
public class InitSubsystemsTest {

    /**
     * The cast holds because Robolectric builds the application class the manifest names.
     */
    private AGApplication app;

    @Before
    public void setUp() {
        // The flag survives between tests while the application is rebuilt. Left set, it would
        // make initSubsystems start nothing in every later test.
        AGApplication.subsystemsInitialized = false;
        app = (AGApplication) RuntimeEnvironment.getApplication();
    }

    private List<String> startedServices() {
        // getNextStartedService removes each intent it returns. A call to this method therefore
        // drains the queue and sees only services started since the previous call.
        List<String> names = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null)
            names.add(intent.getComponent().getClassName());
        return names;
    }

    private List<BroadcastReceiver> registeredReceivers() {
        // The wrappers are unwrapped so that contains can compare against the receiver fields of
        // AppState.
        List<BroadcastReceiver> receivers = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers())
            receivers.add(wrapper.getBroadcastReceiver());
        return receivers;
    }

    @Test
    public void startsServicesJobsAndReceiversOnce() {
        // the app session is the object database's context from the start
        assertTrue(ObjectDatabase.appState instanceof AGApplication.AppSession);

        app.initSubsystems();

        List<String> services = startedServices();
        assertTrue(services.contains(NotificationService.class.getName()));
        assertTrue(services.contains(AppDataService.class.getName()));
        // The Wi-Fi service is matched by class-name string rather than by class literal.
        assertTrue(services.contains("wifi.WifiService"));
        // nobody is logged in: no journal tracking
        assertFalse(services.contains(JournalTracker.class.getName()));

        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        List<JobInfo> jobs = scheduler.getAllPendingJobs();
        // There are exactly two jobs, one per media store collection, and both belong to
        // PhotoSaveJobService.
        assertEquals(2, jobs.size());
        List<android.net.Uri> watched = new ArrayList<>();
        for (JobInfo job : jobs) {
            assertEquals(PhotoSaveJobService.class.getName(), job.getService().getClassName());
            // Only the first trigger URI of each job is read.
            watched.add(job.getTriggerContentUris()[0].getUri());
        }
        assertTrue(watched.contains(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertTrue(watched.contains(MediaStore.Video.Media.EXTERNAL_CONTENT_URI));

        List<BroadcastReceiver> receivers = registeredReceivers();
        AppState state = AppState.instance;
        assertTrue(receivers.contains(state.headsetReceiver));
        assertTrue(receivers.contains(state.connectivityReceiver));
        assertTrue(receivers.contains(state.screenReceiver));
        assertTrue(receivers.contains(state.packageReceiver));

        // a second call in the same process starts nothing more
        int receiverCount = receivers.size();
        // The first call has already set the guard flag, so this call has to return without
        // starting or registering anything.
        app.initSubsystems();
        // This is empty rather than a repeat of the first list, because the earlier
        // startedServices call already drained the queue.
        assertTrue(startedServices().isEmpty());
        assertEquals(receiverCount, registeredReceivers().size());
    }

    @Test
    public void loggedInUserGetsJournalTracking() {
        // A "login" value in hotel_info_preferences is what marks a user as logged in here. commit
        // writes synchronously, so the value is there before initSubsystems reads it.
        app.getSharedPreferences("hotel_info_preferences", Context.MODE_PRIVATE)
                .edit().putString("login", "guest@example.org").commit();

        app.initSubsystems();

        assertTrue(startedServices().contains(JournalTracker.class.getName()));
    }

    @Test
    public void selfProtectionStartsTracingServiceAndHealthAlarms() {
        AGApplication.startSelfProtectionService(false);

        List<String> services = startedServices();
        assertTrue(services.contains("com.cyrotia.audioguide.services.ContactTracingService"));
        // Exactly one alarm after the start.
        assertEquals(1, shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .getScheduledAlarms().size());

        AGApplication.stopSelfProtectionService();
        // No next alarm after the stop means the stop cancelled the alarm the start had set.
        assertNull(shadowOf((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
                .peekNextScheduledAlarm());
    }
}
