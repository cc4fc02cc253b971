/*
 * Confirm handler for the allow-push dialog. It adds the current hotel to the enabled push owners,
 * removes it from the disabled owners and queues the Firebase subscribe worker. It then opens the
 * notification settings so the user can turn notifications on.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.services.FirebaseService;

import app.settings.AppPreferences;

public final class ServicesSubscribeListener implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    public ServicesSubscribeListener(HotelInfoServicesActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppPreferences.instance.addEnPushOwner(AppPreferences.instance.getHotelId());
        AppPreferences.instance.removeDisPushOwner(AppPreferences.instance.getHotelId());
        FirebaseService.enqueueSubscribeWorker();
        activity.openNotificationSettings(activity);
    }
}
