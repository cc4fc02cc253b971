/*
 * When the hotel dialog is dismissed, wipes all local state for the current hotel and city and
 * restarts at the hotel start page. It deletes the lite databases, resets app data, clears hotel
 * id, city id, name, image and password, sets the language back to English, zeros the sync status,
 * then launches the start page and finishes the old activities.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;
import android.content.Intent;

import com.cyrotia.audioguide.json.JsonRequestHelper;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.mtg.model.misc.Language;
import app.settings.AppPreferences;

public final class HotelDialogDismissListener implements DialogInterface.OnDismissListener
{
	public final HotelInfoHotelAndCityEnterActivity activity;

	public HotelDialogDismissListener(final HotelInfoHotelAndCityEnterActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDismiss(DialogInterface dialog)
	{
		JsonRequestHelper.removeAllLiteDbsForCityAndHotel();
		HotelInfoStartPageLoadMultiCityActivity.resetAppData(true);
		// commit() writes synchronously, so both keys are gone before the start page is launched
		// below.
		AppPreferences.instance.prefs.edit().remove("hotelId").commit();
		AppPreferences.instance.prefs.edit().remove("hotelCityId").commit();
		AppPreferences.instance.setHotelName(null);
		AppPreferences.instance.setHotelImage(null);
		AppPreferences.instance.setHotelPassword("");
		AppPreferences.instance.setHotelLanguage(Language.en.toString());
		FirebaseService.syncStatus.set(0);
		final Intent intent = new Intent(activity, HotelInfoStartPageActivity.class);
		// CLEAR_TOP together with finishAffinity below leaves no screen of the old hotel session
		// on the back stack.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finishAffinity();  // close this activity and all its parents
	}
}
