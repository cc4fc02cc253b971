/*
 * Dialog button handler that holds a region chosen at construction. Any click requests the
 * location permissions and passes the outcome to a new ServicesPermissionListener built from the
 * same activity and region.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.mtg.model.misc.RegionLocation;

public final class ServicesRegionDialogClickListener implements DialogInterface.OnClickListener {
	public final RegionLocation region;
	public final HotelInfoServicesActivity activity;

	public ServicesRegionDialogClickListener(final HotelInfoServicesActivity activity, final RegionLocation region) {
		this.activity = activity;
		this.region = region;
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		activity.requestPermissions2(AGActionBarActivity.LOCATION_PERMISSIONS, new ServicesPermissionListener(activity, region));
	}
}
