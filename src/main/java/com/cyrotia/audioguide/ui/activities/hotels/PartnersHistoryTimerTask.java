/*
 * Periodic check for the partners search. A lastSearchTime of zero means no pending input.
 * Otherwise, once at least two seconds of uptime have passed since that time, each run posts a
 * PartnersSearchRunnable to the UI thread of activeInstance.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.os.SystemClock;

import logging.Logger2;

import java.util.TimerTask;

public final class PartnersHistoryTimerTask extends TimerTask {
	public final HotelInfoPartnersHistoryActivity activity;

	public PartnersHistoryTimerTask(final HotelInfoPartnersHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		try {
			// Search once two seconds have passed since the last input
			if (activity.lastSearchTime != 0 && SystemClock.uptimeMillis() >= activity.lastSearchTime + 2000L) {
				try {
					activity.activeInstance.runOnUiThread(new PartnersSearchRunnable(activity));
				} catch (Exception ibe) {
					Logger2.error("HotelInfoPartnersHistoryActivity", "Exception!!!", ibe);
				}
			}
		} catch (Exception e) {
		}
	}
}
