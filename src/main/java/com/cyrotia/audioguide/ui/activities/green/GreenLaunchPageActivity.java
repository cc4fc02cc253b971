/*
 * Asks Play's AppUpdateManager for the update state when the screen is created.
 * handleAppUpdateInfo shows a two-button dialog only for an update that is already downloaded, and
 * completeUpdateFromDialog dismisses that dialog and installs the update. Exceptions thrown while
 * the request is set up are logged and posted as an event by logUpdateRequestFailure.
 * requestDestinations is a separate call to the destinations service, keyed by the app id.
 */
package com.cyrotia.audioguide.ui.activities.green;

import android.content.DialogInterface;
import android.os.Bundle;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.InstallStatus;

import app.callbacks.ActivityResultListener;
import app.dialog.AlertDialogBuilder;
import app.httpmetrics.StatsKeyFormatter;
import app.settings.AppPreferences;
import base.ActivityBase;

import java.util.HashMap;

import logging.Logger2;

/**
 * Start screen of the green certificate area. On start it asks Play for the app update state; a
 * downloaded update is offered for installation.
 */
public class GreenLaunchPageActivity extends ActivityBase {

    public static final String TAG = "GreenLaunchPageActivity";

    /** a certificate download was started in this process */
    public static boolean wasCertificateLoadingStarted = false;

    /**
     * Kept so that completeUpdateFromDialog can call completeUpdate on the same manager that
     * reported the download.
     */
    public AppUpdateManager appUpdateManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Exceptions thrown while creating the manager or registering its listeners are only
        // logged and reported, and the screen still opens.
        try {
            appUpdateManager = AppUpdateManagerFactory.create(this);
            appUpdateManager.getAppUpdateInfo()
                    .addOnSuccessListener(new ActivityResultListener(this, 0))
                    .addOnFailureListener(StatsKeyFormatter.INSTANCE_C);
        } catch (Exception e) {
            logUpdateRequestFailure(e);
        }
    }

    /** a downloaded update is offered for installation */
    public static void handleAppUpdateInfo(GreenLaunchPageActivity activity, AppUpdateInfo info) {
        // Any other install status, such as downloading or installed, shows nothing.
        if (info.installStatus() == InstallStatus.DOWNLOADED) {
            AlertDialogBuilder.instance.buildWithTwoButtons(activity, "",
                    activity.getString(R.string.update_downloaded),
                    activity.getString(R.string.dialog_ok), activity.getString(R.string.cancel),
                    new GreenDialogClickListener(activity, 0), null, R.layout.alert_dialog).show();
        }
    }

    /** installs the downloaded update */
    public static void completeUpdateFromDialog(GreenLaunchPageActivity activity, DialogInterface dialog, int which) {
        dialog.dismiss();
        // Null when creating the manager threw in onCreate; the dialog then just closes.
        if (activity.appUpdateManager != null)
            activity.appUpdateManager.completeUpdate();
    }

    public static void logUpdateRequestFailure(Exception e) {
        Logger2.error(TAG, "Exception!!!", e);
        HashMap<String, String> event = new HashMap<>();
        // String.valueOf turns a null message into the text "null" rather than failing.
        event.put("GreenLaunchPageActivity, app update request failed", String.valueOf(e.getMessage()));
        AGActionBarActivity.postJson(event);
    }

    /** asks the destinations service; body is the JSON request */
    public static Object requestDestinations(String body) {
        // The app id is appended to the URL path, so each app id queries its own destination list.
        return HttpRequestHelper.sendHttpRequestForCities("https://destinations.example/rest/datapub/mobdestinations/"
                + AppPreferences.instance.getAppId(), body);
    }
}
