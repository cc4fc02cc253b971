/*
 * Dialog listener that, whichever button is pressed, asks for the write external storage
 * permission through the activity's requestPermissions2, handing it a HotelCityPermissionListener
 * for the same activity.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.Manifest;
import android.content.DialogInterface;

public final class WriteStoragePermissionListener implements DialogInterface.OnClickListener {

    public final HotelInfoHotelAndCityEnterActivity activity;

    public WriteStoragePermissionListener(HotelInfoHotelAndCityEnterActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.requestPermissions2(new String[]
                {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new HotelCityPermissionListener(activity));
    }
}
