/*
 * Fetches the list of downloadable map archives in the background and hands it to the GraphHopper
 * activity. saveDoInBackground downloads the listing page at fileListUrl and turns each line that
 * links a .ghz file into a full URL. onPostExecute then shows a connection error, the selection
 * list with a HotelMapSelectionCallback, or a message that no maps exist.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.graphhopper.AndroidDownloader;
import com.cyrotia.audioguide.data.graphhopper.GHAsyncTask;

import java.util.ArrayList;
import java.util.List;

public final class HotelMapListTask extends GHAsyncTask {
	public final HotelInfoGraphHopperActivity activity;

	public HotelMapListTask(final HotelInfoGraphHopperActivity activity) {
		this.activity = activity;
	}

	@Override
	public Object saveDoInBackground(final Object[] params) throws Exception {
		final String[] lines = new AndroidDownloader().downloadAsString(activity.fileListUrl, false).split("\n");
		final List<String> res = new ArrayList<>();

		// Collect every linked .ghz file of the listing page
		for (final String line : lines) {
			final int startIndex = line.indexOf("href=\"");
			if (startIndex < 0)
				continue;

			// Only the first href on a line is used, and the search for .ghz starts just after its
			// six characters. For example, href="berlin.ghz" with prefixUrl P yields P + berlin +
			// .ghz.
			int semi = line.indexOf(".ghz", startIndex + 6);
			if (semi < 0)
				continue;

			res.add(activity.prefixUrl + line.substring(startIndex + 6, semi) + ".ghz");
		}
		return res;
	}

	@Override
	public void onPostExecute(final Object resultObject) {
		final List<String> res = (List<String>) resultObject;
		// An error takes precedence over any result, and a null or empty list gets its own message
		// naming the listing URL.
		if (hasError()) {
			getError().printStackTrace();
			activity.showError(new StringBuilder("Are you connected to the internet? Problem while fetching remote area list: ")
					.append(getErrorMessage()).toString());
		} else if (res != null && !res.isEmpty()) {
			activity.showRemoteAreas(activity.remoteAreaView, activity.remoteAreaSelector, res, new HotelMapSelectionCallback(this));
		} else {
			activity.showError(new StringBuilder("No maps created for your version!? ").append(activity.fileListUrl).toString());
		}
	}
}
