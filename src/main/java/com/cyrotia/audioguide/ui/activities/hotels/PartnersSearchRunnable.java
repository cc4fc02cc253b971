/*
 * Posted to the UI thread by the timer task, it starts the activity's partner search with a null
 * argument.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

public final class PartnersSearchRunnable implements Runnable {
	public final HotelInfoPartnersHistoryActivity activity;

	public PartnersSearchRunnable(final HotelInfoPartnersHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.searchPartners(null);
	}
}
