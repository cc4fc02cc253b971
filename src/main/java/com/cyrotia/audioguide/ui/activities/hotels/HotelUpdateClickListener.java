/*
 * Dialog click handler that asks the activity's app update manager to complete the update,
 * whichever button was pressed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class HotelUpdateClickListener implements DialogInterface.OnClickListener
{
	public final HotelInfoHotelAndCityEnterActivity activity;

	public HotelUpdateClickListener(final HotelInfoHotelAndCityEnterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.appUpdateManager.completeUpdate();
	}
}
