/*
 * Handles the dialog button that turns on push notifications for the current hotel. With no usable
 * connection it only shows a toast. If the app's notifications are not allowed, it opens a second
 * dialog with go-to-settings and cancel buttons, whose clicks AppStorage handles. Otherwise it
 * records the hotel as an enabled push owner, removes it from the disabled owners and queues the
 * subscribe worker.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.dialog.AlertDialogBuilder;
import app.settings.AppPreferences;
import app.state.AppState;

public final class PushPermissionClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public PushPermissionClickListener(HotelInfoHotelAndCityEnterActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!AppState.isConnectionUsable()) {
            AGActionBarActivity.showToast(activity.getResources().getString(R.string.network_unavailable));
        } else if (!AGActionBarActivity.areNotificationsAllowed(activity,
                AGApplication.instance.getString(R.string.app_name_any))) {
            AlertDialogBuilder.instance.buildWithTwoButtons(activity, "", activity.getString(R.string.allow_push),
                    activity.getString(R.string.go_to_settings), activity.getString(R.string.text_button_cancel),
                    new AppStorage(activity), null, R.layout.alert_dialog_white).show();
        } else {
            // Both owner lists are updated before the subscribe worker is queued.
            AppPreferences.instance.addEnPushOwner(AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeDisPushOwner(AppPreferences.instance.getHotelId());
            FirebaseService.enqueueSubscribeWorker();
        }
    }
}
