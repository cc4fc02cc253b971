/*
 * Refills the shared app data container through the JSON request helper whenever run, passing true
 * then false as its two flags.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class AppDataSyncRunnable implements Runnable
{
	@Override
    public final void run()
	{
		JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
	}
}
