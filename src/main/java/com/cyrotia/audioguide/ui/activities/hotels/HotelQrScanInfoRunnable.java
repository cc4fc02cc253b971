/*
 * Clears the activity's scanned QR data and shows the scan information message again, passing 0 as
 * the second argument.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.london.R;

public final class HotelQrScanInfoRunnable implements Runnable
{
	public final HotelInfoQRScanActivity activity;

	public HotelQrScanInfoRunnable(final HotelInfoQRScanActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		activity.qrData = null;
		activity.showInfoMessage(activity.getString(R.string.hotel_info_scan_information), 0);
	}
}
