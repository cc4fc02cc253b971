/*
 * Handles a dialog button click according to kind. Kind 0 passes the dialog and button id to
 * GreenLaunchPageActivity to finish an update. Any other kind clears the hotel activity's
 * GPS-dialog flag, records that the user answered they are inside, resets the stored time count to
 * 0 and starts the background loads.
 */
package com.cyrotia.audioguide.ui.activities.green;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import base.ActivityBase;

import app.settings.AppPreferences;

public final class GreenDialogClickListener implements DialogInterface.OnClickListener {
    public final ActivityBase target;
    public final int kind;

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        switch (kind) {
            case 0:
                GreenLaunchPageActivity.completeUpdateFromDialog((GreenLaunchPageActivity) target, dialog, id);
                break;
            // Any kind other than 0 lands here, so the constructor's activity must then be a
            // HotelInfoServicesActivity, or the cast fails.
            default:
                HotelInfoServicesActivity hotelInfoServicesActivity = (HotelInfoServicesActivity) target;
                hotelInfoServicesActivity.gpsDialogShown = false;
                HotelInfoServicesActivity.locationState = HotelInfoServicesActivity.LocationState.INSIDE_BY_USER_ANSWER;
                AppPreferences.instance.setTimeCount(0);
                hotelInfoServicesActivity.startBackgroundLoads();
        }
    }
    public GreenDialogClickListener(ActivityBase hotelInfoServicesActivity, int i) {
        this.kind = i;
        this.target = hotelInfoServicesActivity;
    }
}
