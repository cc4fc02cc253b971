/*
 * Singleton task that reloads the shared app data container through JsonRequestHelper, passing
 * false for both flags.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class AppDataRefreshTask implements Runnable {
    public static final AppDataRefreshTask INSTANCE = new AppDataRefreshTask();

    /**
     * Unlike HotelDataSyncTask, this passes false as the first flag and does no chat sync first.
     */
    public final void run() {
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);
    }
}
