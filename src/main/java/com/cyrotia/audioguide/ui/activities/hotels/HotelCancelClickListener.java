/*
 * Positive-button handler of the dialog that cancels a hotel download. It stops and forgets the
 * current hotel's download timer and progress, shows the cancel icon, then restarts the shared
 * hotel timer and redraws the download state.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.widget.ImageView;

import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.Timer;

public final class HotelCancelClickListener implements android.content.DialogInterface.OnClickListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public HotelCancelClickListener(HotelInfoHotelAndCityEnterActivity hotelInfoHotelAndCityEnterActivity) {
        this.activity = hotelInfoHotelAndCityEnterActivity;
    }

    public final void onClick(DialogInterface dialogInterface, int i) {
        AGActionBarActivity activity = this.activity;
        String hotelId = AppPreferences.instance.getHotelId();
        // stop the running download check for the current hotel and forget its progress
        Timer timer = (Timer) AppData.getInstance().getCheckDlsTimerForHotel2().get(hotelId);
        // With no timer for this hotel, the progress entry is still removed below.
        if (timer != null) {
            timer.cancel();
            AppData.getInstance().getCheckDlsTimerForHotel2().remove(hotelId);
        }
        // The progress entry is removed even if no timer existed, so a stale percentage is not
        // shown again.
        AppData.getInstance().getHotelsPercents().remove(hotelId);
        ImageView downloadIcon = activity.downloadIcon;
        // The icon is only changed once the activity has created it.
        if (downloadIcon != null) {
            downloadIcon.setImageResource(R.drawable.cancel);
        }
        // Runs after the hotel's own timer has been cleared from the map.
        AppData.getInstance().startTimerForHotel();
        activity.refreshDownloadState();
    }
}
