/*
 * Dialog button handler bound to one partner id at construction; any click asks the partners
 * history activity to switch to that partner, whichever button was pressed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

public final class HotelPartnerDialogClickListener implements DialogInterface.OnClickListener {
	public final String partnerId;
	public final HotelInfoPartnersHistoryActivity activity;

	public HotelPartnerDialogClickListener(final HotelInfoPartnersHistoryActivity activity, final String partnerId) {
		this.activity = activity;
		this.partnerId = partnerId;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.switchToPartner(partnerId);
	}
}
