/*
 * Handles a dialog button that stops the download bookkeeping for a city and for the current
 * hotel, then starts the city load again on the activity's offline bar. Each timer is looked up in
 * AppData maps keyed by the city name or by the hotel id stored in preferences. Each one found is
 * cancelled and removed, and the matching progress percentage is dropped. Afterwards the download
 * icon shows the cancel image, the hotel timer is started again and the loading wheel is
 * refreshed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.widget.ImageView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import app.settings.AppPreferences;

import java.util.Timer;

/**
 * Hotels
 */
public final class HotelCityCancelListener implements DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public final String cityName;

    public HotelCityCancelListener(HotelInfoHotelAndCityEnterActivity activity, String cityName) {
        this.activity = activity;
        this.cityName = cityName;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Removing the entry after cancelling leaves no cancelled timer in the map for a later
        // lookup to find.
        Timer mapTimer = (Timer) AppData.getInstance().getCheckDlsTimerForMap2().get(cityName);
        if (mapTimer != null) {
            mapTimer.cancel();
            AppData.getInstance().getCheckDlsTimerForMap2().remove(cityName);
        }
        Timer cityTimer = (Timer) AppData.getInstance().getCheckDlsTimer2().get(cityName);
        if (cityTimer != null) {
            cityTimer.cancel();
            AppData.getInstance().getCheckDlsTimer2().remove(cityName);
        }
        AppData.getInstance().getCitiesTotalPercents().remove(cityName);

        String hotelId = AppPreferences.instance.getHotelId();
        Timer hotelTimer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
        if (hotelTimer != null) {
            hotelTimer.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
        }
        AppData.getInstance().getHotelsPercents().remove(hotelId);

        // The timers and percentages are cleared before this call, so the new load starts with
        // none of them in place.
        activity.startCityLoad(cityName, activity.cityOfflineBarLL);

        ImageView loadStateIcon = activity.downloadStateIcon;
        if (loadStateIcon != null) {
            loadStateIcon.setImageResource(R.drawable.cancel);
        }
        AppData.getInstance().startTimerForHotel();
        activity.refreshLoadingWheel();
    }
}
