/*
 * Dialog click handler that turns push notifications on for the stored hotel. It checks the
 * connection, then whether the app may post notifications; if not, it shows a two-button dialog
 * whose first button goes to the push settings handler, and returns with nothing changed. Only
 * when both checks pass does it add the hotel to the enabled owners, remove it from the disabled
 * ones and queue the subscribe worker.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import app.settings.AppPreferences;
import app.state.AppState;

public final class PushPermissionClickListener2 implements DialogInterface.OnClickListener
{
	public final HotelInfoInformationActivity activity;

	public PushPermissionClickListener2(final HotelInfoInformationActivity activity)
	{
		this.activity = activity;
	}

	@Override
    public final void onClick(DialogInterface dialogInterface, int id)
	{
		if (!AppState.isConnectionUsable())
		{
			AGActionBarActivity.showToast(activity.getResources().getString(R.string.network_unavailable));
			return;
		}
		if (!AGActionBarActivity.areNotificationsAllowed(activity, AGApplication.context.getString(R.string.app_name_any)))
		{
			app.dialog.AlertDialogBuilder.instance.buildWithTwoButtons(
				activity,
				"",
				activity.getString(R.string.allow_push),
				activity.getString(R.string.go_to_settings),
				activity.getString(R.string.text_button_cancel),
				new PushSettingsClickListener(activity), null, R.layout.alert_dialog_white
			)
				.show();
			return;
		}
		// Reached only with a usable connection and notifications allowed.
		AppPreferences.instance.addEnPushOwner(AppPreferences.instance.getHotelId());
		AppPreferences.instance.removeDisPushOwner(AppPreferences.instance.getHotelId());
		FirebaseService.enqueueSubscribeWorker();
	}
}
