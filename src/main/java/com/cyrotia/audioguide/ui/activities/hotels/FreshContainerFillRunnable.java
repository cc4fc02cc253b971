/*
 * Refills the shared AppData container through JsonRequestHelper with both flags false; enterCity
 * posts it to its own background handler thread.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.JsonRequestHelper;

public final class FreshContainerFillRunnable implements Runnable {    
	
	public final void run() {
		JsonRequestHelper.fillAppDataContainer(AppData.getInstance().getContainer(), false, false);	
	}
}
