package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.view.View;

import java.util.Map;

/**
 * "Going on" button of the delete-offline-content dialog for a partner: removes the partner's
 * downloaded content and resets its offline button.
 */
public final class PartnerContentDeleteListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;
    public final View view;
    public final String hotelId;
    public final Map<String, String> loadMap;

    public PartnerContentDeleteListener(HotelInfoHotelAndCityEnterActivity activity, View view, String hotelId,
                                        Map<String, String> loadMap) {
        this.activity = activity;
        this.view = view;
        this.hotelId = hotelId;
        this.loadMap = loadMap;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.deleteCityContent(view, hotelId, loadMap);
    }
}
