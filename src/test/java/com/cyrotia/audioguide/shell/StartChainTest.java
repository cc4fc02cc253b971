/*
 * Drives the cold start from the launcher intent through the splash to the start page, then tests
 * the permission base on its own. ProbeActivity extends PermissionsInitActivity and only counts
 * onSubsystemsReady calls, so the three launch paths can be told apart by two stored flags: the
 * "gps_popup_shown" preference and the asked-for-vital-permissions flag of AppData. With neither
 * flag set, the GPS dialog shows, and cancelling it leads to the permission request. With only the
 * popup flag set, the request comes at create, and any answer starts the subsystems. With both
 * set, the subsystems start at create and no request is made.
 */
package com.cyrotia.audioguide.shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.PermissionsInitActivity;
import com.cyrotia.audioguide.ui.activities.SplashScreenActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoStartPageActivity;

import app.settings.AppPreferences;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Cold start (jobs §1, §A): the launcher opens the splash, the splash the start page, and the
 * start page's base settles the GPS explanation and the vital permissions before it starts the
 * subsystems and hands over to onSubsystemsReady.
 */
@RunWith(RobolectricTestRunner.class)
public class StartChainTest {

    /** the start page's base with a screen that only counts its onSubsystemsReady calls */
    public static class ProbeActivity extends PermissionsInitActivity<Object, Void, Object> {
        /**
         * The tests assert zero or exactly one call, so this counter catches both a missing call
         * and a repeated one.
         */
        public int readyCalls;
        public Bundle readyBundle;

        @Override
        public void onSubsystemsReady(Bundle bundle) {
            readyCalls++;
            readyBundle = bundle;
        }
    }

    private Context app;

    @Before
    public void setUp() {
        // statics outlive the application Robolectric makes for each test
        AGApplication.subsystemsInitialized = false;
        // The asked flag is kept through the AppData singleton. It is cleared so that a test that
        // does not set it sees a launch where the permissions were never requested.
        AppData.getInstance().setAskedForVitalPermissions(false);
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void launcherStartsSplashWhichOpensStartPage() {
        // The launch intent the package manager builds from the manifest's launcher entry.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertNotNull(launch);
        assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(SplashScreenActivity.class, AGApplication.mainActivityClass);

        // Only create is run. The splash starts the start page and finishes during create.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).create().get();

        // The intent the splash started is reused to build the start page, so the page gets
        // exactly what the splash sent.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(HotelInfoStartPageActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // first start of the start page: only the GPS explanation, nothing started yet
        HotelInfoStartPageActivity start = Robolectric.buildActivity(HotelInfoStartPageActivity.class, next).create().get();
        // The dialog is shown through the main looper, so it only exists after idle.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The preference is written as soon as the dialog shows, so later launches skip straight
        // to the permission step.
        assertEquals("yes", AppPreferences.instance.getStringPreference("gps_popup_shown"));
        // Nothing is started while the dialog waits for the user.
        assertFalse(AGApplication.isInitialized());
        assertFalse(start.isFinishing());
    }

    @Test
    public void firstLaunchShowsGpsDialogAndCancellingAsksForPermissions() {
        ProbeActivity probe = Robolectric.buildActivity(ProbeActivity.class).create().get();
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(0, probe.readyCalls);
        assertFalse(AGApplication.isInitialized());
        assertEquals("yes", AppPreferences.instance.getStringPreference("gps_popup_shown"));

        // OK cancels the dialog; the cancel listener goes on to the permission request
        dialog.cancel();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AppData.getInstance().isAskedForVitalPermissions());
        // The shadow records the last requestPermissions call, so this array is what the base
        // actually asked for.
        String[] asked = shadowOf(probe).getLastRequestedPermission().requestedPermissions;
        assertTrue(Arrays.asList(asked).contains(Manifest.permission.ACCESS_FINE_LOCATION));
        assertEquals(0, probe.readyCalls);
    }

    @Test
    public void nextLaunchRequestsPermissionsThenStartsSubsystems() {
        AppPreferences.instance.setString("gps_popup_shown", "yes");
        ActivityController<ProbeActivity> controller = Robolectric.buildActivity(ProbeActivity.class).create();
        ProbeActivity probe = controller.get();

        String[] asked = shadowOf(probe).getLastRequestedPermission().requestedPermissions;
        // The request covers exactly the vital permissions, in their declared order.
        assertEquals(Arrays.asList(PermissionsInitActivity.vitalPermissions), Arrays.asList(asked));
        assertEquals(0, probe.readyCalls);
        assertFalse(AGApplication.isInitialized());

        // a denial starts the subsystems just as well: the screen copes without location
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        probe.onRequestPermissionsResult(AGActionBarActivity.PERMISSIONS_REQUEST_CODE, asked, results);

        assertTrue(AGApplication.isInitialized());
        assertEquals(1, probe.readyCalls);
    }

    @Test
    public void laterLaunchStartsSubsystemsAtOnce() {
        AppPreferences.instance.setString("gps_popup_shown", "yes");
        AppData.getInstance().setAskedForVitalPermissions(true);

        ProbeActivity probe = Robolectric.buildActivity(ProbeActivity.class).create().get();

        assertTrue(AGApplication.isInitialized());
        assertEquals(1, probe.readyCalls);
        // Null means requestPermissions was never called on this launch.
        assertEquals(null, shadowOf(probe).getLastRequestedPermission());
    }
}
