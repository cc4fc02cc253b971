/*
 * Refills the shared AppData container through JsonRequestHelper with flags true and false;
 * enterHotelFromPartner posts it to a background handler thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class ReloadContainerFillRunnable implements Runnable {

	public final void run() {
		JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), true, false);
	}
}
