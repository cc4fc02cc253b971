/*
 * Continues the hotel and city screen once location permissions are granted: it swaps the arrow
 * icon, starts the hotel timer and refreshes the loading wheel. For one fixed destination id, and
 * only when that id is also the stored hotel city, it also repairs that city's stored view mode
 * and starts the city map timer in the hotel language. Denial does nothing.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.london.R;

import java.util.HashMap;

public final class HotelCityPermissionListener extends PermissionRequestListener {
	public final HotelInfoHotelAndCityEnterActivity activity;

	public HotelCityPermissionListener(final HotelInfoHotelAndCityEnterActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPermissionsDenied() {
	}

	@Override
	public void onPermissionsGranted() {
		if (activity.arrowView != null) {
			activity.arrowView.setImageResource(R.drawable.cancel);
		}
		AppData.getInstance().startTimerForHotel();
		activity.refreshLoadingWheel();
		final String hotelCityId = AppPreferences.instance.getHotelCityId();
		final String destinationId = AppPreferences.instance.getDestinationId();
		// A null destination, any other destination, or one that differs from the hotel city
		// returns here, so neither the view mode repair nor the city map timer runs.
		if (destinationId == null || !destinationId.equals(hotelCityId) || !destinationId.equals("6013cb190c0ab3a3829adfdc")) return;
		// The stored view mode of this city falls back to "0" when it is missing or not a number
		final HashMap<String, String> viewModes = (HashMap<String, String>) AppPreferences.instance.getMap("citiesViewMode");
		boolean validMode = false;
		final String mode = viewModes.get("6013cb190c0ab3a3829adfdc");
		if (mode != null) {
			try {
				Integer.parseInt(mode);
				validMode = true;
			} catch (final Exception ignored) {
			}
		}
		if (!validMode) {
			viewModes.put("6013cb190c0ab3a3829adfdc", "0");
		}
		AppPreferences.instance.putMap(viewModes, "citiesViewMode");
		AppData.getInstance().startTimerForCityMap(hotelCityId, AppPreferences.instance.getHotelLanguage());
	}
}
