/*
 * Sets the services activity's isRefreshing flag to true when run, and does nothing else.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class ServicesEnableDelayedRunnable implements Runnable
{
	public final HotelInfoServicesActivity activity;

	public ServicesEnableDelayedRunnable(final HotelInfoServicesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.isRefreshing = true;
	}
}
