/*
 * Receives the map the user picked and tells the activity whether it still needs downloading. When
 * no suggested URL is given, or mapsFolder already holds a _13.ghz or _13-gh entry for the map,
 * downloadUrl is cleared; otherwise it is set to the suggested URL. Loading follows in both cases.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import java.io.File;

public final class HotelMapSelectionCallback implements HotelInfoGraphHopperActivity.MapSelectionCallback {
	public final HotelMapListTask owner;
	
	public HotelMapSelectionCallback(HotelMapListTask task) {
		owner = task;
	}
	
	@Override
	public void onMapResult(String selectedMap, String suggestedMap) {
		// Download only when the selected map is not stored locally yet
		if (suggestedMap == null || 
				new File(owner.activity.mapsFolder,
						 selectedMap + "_" + "13" + ".ghz").exists() ||
				new File(owner.activity.mapsFolder,
						 selectedMap + "_" + "13" + "-gh").exists()) { 
			owner.activity.downloadUrl = null;
		} else {
			owner.activity.downloadUrl = suggestedMap;
		}

		HotelInfoGraphHopperActivity.loadMap(owner.activity, selectedMap);
	}
}
