/*
 * Dialog listener that subscribes the current hotel to push messages. With no usable connection it
 * only shows a toast. If notifications are not allowed for the app, it shows a second dialog whose
 * confirm button runs ServicesSubscribeListener. Otherwise it records the subscription in
 * preferences and queues the Firebase subscribe worker.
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

public final class ServicesPushDialogListener implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    public ServicesPushDialogListener(HotelInfoServicesActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!AppState.isConnectionUsable()) {
            AGActionBarActivity.showToast(activity.getResources().
                    getString(R.string.network_unavailable));
        } else {
            if (!AGActionBarActivity.areNotificationsAllowed(
                    activity, AGApplication.appContext.getString(R.string.app_name_any))) {
                // The cancel button is given a null listener, so cancelling this dialog changes no
                // preference here.
                AlertDialogBuilder.instance.buildWithTwoButtons(activity, "",
                        activity.getString(R.string.allow_push),
                        activity.getString(R.string.go_to_settings),
                        activity.getString(R.string.text_button_cancel),
                        new ServicesSubscribeListener(activity), null,
                        R.layout.alert_dialog_white).show();
            } else {
                // The hotel id is added to the enabled owners and removed from the disabled owners
                // before the worker is queued. These are the same steps ServicesSubscribeListener
                // runs.
                AppPreferences.instance.addEnPushOwner(AppPreferences.instance.getHotelId());
                AppPreferences.instance.removeDisPushOwner(AppPreferences.instance.getHotelId());
                FirebaseService.enqueueSubscribeWorker();
            }
        }
    }

}
