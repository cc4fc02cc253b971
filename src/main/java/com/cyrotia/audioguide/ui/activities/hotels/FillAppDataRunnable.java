/*
 * Refills the shared AppData container through JsonRequestHelper when run, with the flags true and
 * false.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class FillAppDataRunnable implements Runnable {

    @Override // java.lang.Runnable
    public final void run() {
        JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
    }
}
