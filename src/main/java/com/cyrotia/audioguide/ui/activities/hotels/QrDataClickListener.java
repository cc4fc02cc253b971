/*
 * Dialog click handler that passes the QR response captured at construction to the partner start
 * page activity to apply; the pressed button is ignored.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.hotels.QRResponseDataHolder;

public final class QrDataClickListener implements DialogInterface.OnClickListener
{
	public final HotelInfoStartPageLoadPartnerActivity activity;
	/**
	 * Captured when the dialog is built, so the click applies this response and no later one.
	 */
	public final QRResponseDataHolder qrResponseData;

	public QrDataClickListener(final HotelInfoStartPageLoadPartnerActivity activity, final QRResponseDataHolder qrResponseData)
	{
		this.activity = activity;
		this.qrResponseData = qrResponseData;
	}

	@Override
    public final void onClick(DialogInterface dialog, int which)
	{
		activity.applyQrResponse(qrResponseData);
	}
}
