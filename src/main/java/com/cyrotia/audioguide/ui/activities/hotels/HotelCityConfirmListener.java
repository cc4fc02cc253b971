/*
 * Starts loading the given city, passing the given view along, when the confirming dialog button
 * is clicked; the index of the chosen button is not used.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

/**
 * Hotels
 */
public final class HotelCityConfirmListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public final String cityName;
    public final View view;

    public HotelCityConfirmListener(HotelInfoHotelAndCityEnterActivity activity, String cityName, View view) {
        this.activity = activity;
        this.cityName = cityName;
        this.view = view;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.startCityLoad(cityName, view);
    }
}
