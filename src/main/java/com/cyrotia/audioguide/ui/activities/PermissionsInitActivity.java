/*
 * Gates an activity's startup on permissions. On the first launch it shows a one-time GPS
 * information dialog and records that in preferences, and onCreate does not initialise subsystems
 * in that case. On a later launch it requests the vital permission set once, tracked by an AppData
 * flag, and after that it goes straight on. Whenever the request path or the direct path finishes,
 * it calls initSubsystems and then the subclass hook onSubsystemsReady with the bundle saved in
 * onCreate.
 */
package com.cyrotia.audioguide.ui.activities;

import android.app.Dialog;
import android.os.Bundle;

import app.callbacks.ActivityCancelListener;
import app.callbacks.NoOpDismissListener;
import app.callbacks.PermissionOkListener;
import app.dialog.AlertDialogBuilder;
import app.settings.AppPreferences;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.TaskFragmentActivity;

import java.util.List;

public abstract class PermissionsInitActivity<Params,Progress,Result> extends TaskFragmentActivity<Params,Progress,Result> {
    public static final String[] vitalPermissions = new String[] {
        android.Manifest.permission.ACCESS_FINE_LOCATION,
        android.Manifest.permission.ACCESS_COARSE_LOCATION,
        android.Manifest.permission.ACCESS_NETWORK_STATE,
        android.Manifest.permission.ACCESS_WIFI_STATE,
        android.Manifest.permission.WAKE_LOCK,
        android.Manifest.permission.BLUETOOTH,
        android.Manifest.permission.BLUETOOTH_ADMIN,
        android.Manifest.permission.VIBRATE
    };

    /** saved bundle */
    public Bundle savedBundle;

    /** subclass shall perform actual activity needed actions */
    public abstract void onSubsystemsReady(Bundle bundle);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept so the permission callbacks, which run later, can hand the same bundle to
        // onSubsystemsReady.
        this.savedBundle = savedInstanceState;

        //show the GPS dialog only once
        String gpsShown = AppPreferences.instance.getStringPreference("gps_popup_shown");
        if (gpsShown == null) {
            final Dialog alertDialog = AlertDialogBuilder.instance.buildWithPositive(this, "GPS",
                            getString(R.string.permissions_request_info),
                            getString(R.string.dialog_ok),
                            new PermissionOkListener());
            alertDialog.setOnDismissListener(new NoOpDismissListener());
            alertDialog.setOnCancelListener(new ActivityCancelListener(this));
            alertDialog.setCancelable(true);
            alertDialog.show();

            // The flag is written right after show(), so the dialog appears at most once even if
            // it is cancelled; only a null preference counts as not shown.
            AppPreferences.instance.setString("gps_popup_shown", "yes");
        }
        else if (!AppData.getInstance().isAskedForVitalPermissions())
            requestVitalPermissions();
        else {
            initSubsystems();
            onSubsystemsReady(savedBundle);
        }
    }

    public final void requestVitalPermissions() {
        // The flag is set before the request, so a later onCreate skips the request and
        // initialises directly, whatever the outcome of this one.
        AppData.getInstance().setAskedForVitalPermissions(true);
        requestPermissions2(vitalPermissions, new PermissionRequestListener() {
            @Override
            public final void onPermissionsGranted() {
                initSubsystems();
                onSubsystemsReady(savedBundle);
            }

            @Override
            public final void onPermissionsDenied() {
                initSubsystems();
                onSubsystemsReady(savedBundle);
            }

            @Override
            public final void onPermissionsPartiallyGranted(List<String> granted, List<String> denied) {
                if (granted.contains(android.Manifest.permission.ACCESS_FINE_LOCATION))
                    onPermissionsDenied();
                else
                    onPermissionsGranted();
            }
        });
    }

    public final void initSubsystems() {
        System.out.println("AGApplicationInitActivity=>_initSubsystems()");
        AGApplication.instance.initSubsystems();
        System.out.println("AGApplicationInitActivity=>_initSubsystems() end");
    }
}
