/*
 * On the dialog's button, marks the current hotel as an enabled rather than a disabled push owner
 * and queues the subscribe worker. It then updates the subscribe area and opens the notification
 * settings.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import app.settings.AppPreferences;

public final class ServicesUnsubscribeListener2 implements DialogInterface.OnClickListener {

    public final HotelInfoServicesActivity activity;

    public ServicesUnsubscribeListener2(HotelInfoServicesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        AppPreferences.instance.addEnPushOwner(AppPreferences.instance.getHotelId());
        AppPreferences.instance.removeDisPushOwner(AppPreferences.instance.getHotelId());
        FirebaseService.enqueueSubscribeWorker();

        View v = activity.findViewById(R.id.subscribe_layout);
        // The subscribe layout may be missing from this screen. When it is present, a news node
        // gets the subscribe prompt again and any other node hides the area.
        if (v != null) {
            if (activity.isNewsNode(activity.hotelNode)) {
                activity.showSubscribePrompt();
            } else {
                v.setVisibility(View.GONE);
            }
        }
        activity.openNotificationSettings(activity);
    }
}
