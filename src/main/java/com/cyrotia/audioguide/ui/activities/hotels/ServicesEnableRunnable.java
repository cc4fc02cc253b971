/*
 * Sets the services activity's isRefreshing flag to true when run; nothing more.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class ServicesEnableRunnable implements Runnable
{
	public final HotelInfoServicesActivity activity;

	public ServicesEnableRunnable(final HotelInfoServicesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.isRefreshing = true;
	}
}
