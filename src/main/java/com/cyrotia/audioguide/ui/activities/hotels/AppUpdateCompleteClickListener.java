/*
 * Dialog button handler that, on any click, tells the hosting activity's Play update manager to
 * finish installing the update it has already downloaded.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class AppUpdateCompleteClickListener implements DialogInterface.OnClickListener {
	public final HotelInfoStartPageActivity activity;

	public AppUpdateCompleteClickListener(final HotelInfoStartPageActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.appUpdateManager.completeUpdate();
	}
}
