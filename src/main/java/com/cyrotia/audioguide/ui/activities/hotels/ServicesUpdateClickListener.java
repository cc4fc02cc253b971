/*
 * Dialog click handler that asks the services activity's app update manager to complete the
 * update, whatever button was pressed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class ServicesUpdateClickListener implements DialogInterface.OnClickListener
{
	public final HotelInfoServicesActivity activity;

	public ServicesUpdateClickListener(final HotelInfoServicesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		activity.appUpdateManager.completeUpdate();
	}
}
