/*
 * Dialog button handler that opens the system location settings screen.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.content.Intent;

public final class LocationSettingsClickListener implements android.content.DialogInterface.OnClickListener {
    public final HotelInfoServicesActivity activity;

    public LocationSettingsClickListener(HotelInfoServicesActivity hotelInfoServicesActivity) {
        this.activity = hotelInfoServicesActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        // This action string is Android's Settings.ACTION_LOCATION_SOURCE_SETTINGS, so the click
        // leaves the app for the location page.
        this.activity.startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }
}
