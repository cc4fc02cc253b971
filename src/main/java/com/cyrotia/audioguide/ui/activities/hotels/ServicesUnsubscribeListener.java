/*
 * Dialog listener that unsubscribes the current hotel from push messages, the reverse of
 * ServicesPushDialogListener. Without a usable connection it only shows a toast and changes
 * nothing.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.settings.AppPreferences;
import app.state.AppState;

public final class ServicesUnsubscribeListener implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    public ServicesUnsubscribeListener(HotelInfoServicesActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (!AppState.isConnectionUsable()) {
            AGActionBarActivity.showToast(activity.getResources().
                    getString(R.string.network_unavailable));
        } else {
            // The hotel id is added to the disabled owners and removed from the enabled and
            // must-be owners. The pending unsubscribe owner id is also cleared, and only then is
            // the Firebase unsubscribe worker queued.
            AppPreferences.instance.addDisPushOwner(
                    AppPreferences.instance.getHotelId());
            AppPreferences.instance.removeEnPushOwner(
                    AppPreferences.instance.getHotelId()
            );
            AppPreferences.instance.removeMustBePushOwner(
                    AppPreferences.instance.getHotelId());
            AppPreferences.instance.setOwnerIdToUnsubscribe(null);
            FirebaseService.enqueueUnsubscribeWorker();
        }
    }
}
