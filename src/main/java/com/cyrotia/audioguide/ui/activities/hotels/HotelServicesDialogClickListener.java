/*
 * Handles the answer to the location prompt by treating the user as outside. It clears the dialog
 * flag, sets the shared static location state and prompt time, resets the stored time count to
 * zero, and starts the background loads.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import app.settings.AppPreferences;

public final class HotelServicesDialogClickListener implements DialogInterface.OnClickListener {
	public final HotelInfoServicesActivity activity;

	public HotelServicesDialogClickListener(final HotelInfoServicesActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.gpsDialogShown = false;
		HotelInfoServicesActivity.locationState = HotelInfoServicesActivity.LocationState.OUTSIDE_BY_USER_ANSWER;
		HotelInfoServicesActivity.lastGpsPromptTime = System.currentTimeMillis();
		AppPreferences.instance.setTimeCount(0);
		activity.startBackgroundLoads();
	}
}
