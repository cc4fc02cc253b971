/*
 * Dialog click handler that switches push notifications off for the stored hotel. It adds the
 * hotel id to the disabled push owners, removes it from the enabled and must-be lists, clears the
 * owner to unsubscribe, and queues the unsubscribe worker.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import app.settings.AppPreferences;
import app.state.AppState;

public final class HotelCityEnterClickListener implements DialogInterface.OnClickListener
{
	public final HotelInfoHotelAndCityEnterActivity activity;

	public HotelCityEnterClickListener(final HotelInfoHotelAndCityEnterActivity activity)
	{
		this.activity = activity;
	}

	@Override
    public final void onClick(DialogInterface dialogInterface, int id)
	{
		// With no usable connection it only shows a toast and returns, before any preference is
		// written.
		if (!AppState.isConnectionUsable())
		{
			AGActionBarActivity.showToast(activity.getResources().getString(R.string.network_unavailable));
			return;
		}
		AppPreferences.instance.addDisPushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.removeEnPushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.removeMustBePushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.setOwnerIdToUnsubscribe(null);
		// Queued last, after every preference write above has been made.
		FirebaseService.enqueueUnsubscribeWorker();
    }
}
