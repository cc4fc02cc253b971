/*
 * Counterpart of HotelOptionAltClickListener that forwards the same captured anchor view, text and
 * options map to deleteCityOffline instead.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

public final class HotelOptionClickListener implements DialogInterface.OnClickListener {

    public final HotelInfoHotelAndCityEnterActivity activity;

    public final View anchorView;

    public final String text;

    public final Map options;

    public HotelOptionClickListener(HotelInfoHotelAndCityEnterActivity activity, View anchorView, String text, Map options) {
        super();
        this.activity = activity;
        this.anchorView = anchorView;
        this.text = text;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Neither the dialog nor the which index is read; the stored arguments are passed through
        // unchanged.
        activity.deleteCityOffline(anchorView, text, options);
    }
}
