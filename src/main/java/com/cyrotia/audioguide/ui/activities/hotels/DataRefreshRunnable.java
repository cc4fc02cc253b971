/*
 * Refreshes shared app data when run by having JsonRequestHelper refill the singleton AppData
 * container, passing false for both flags.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class DataRefreshRunnable implements Runnable {
    @Override
    public void run() {
        //refresh the app data
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
    }
}
