/*
 * Dialog listener that keeps the anchor view, text and options map captured when the dialog was
 * built, and passes them to the activity's deleteCityContent.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

public final class HotelOptionAltClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public final View anchorView;

    public final String text;

    public final Map options;

    public HotelOptionAltClickListener(
            HotelInfoHotelAndCityEnterActivity activity, View anchorView, String text, Map options) {
        super();
        this.activity = activity;
        this.anchorView = anchorView;
        this.text = text;
        this.options = options;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The which index is ignored, so this deletion runs for whichever button this listener is
        // attached to.
        activity.deleteCityContent(anchorView, text, options);
    }
}
