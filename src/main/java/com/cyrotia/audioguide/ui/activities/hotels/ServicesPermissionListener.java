/*
 * Receives the outcome of a permission request for the hotel services screen and, in both cases,
 * asks that activity to check the visitor against the stored region location; only a grant
 * restarts the shared location tracker before that check.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.mtg.model.misc.RegionLocation;

import app.location.LocationTracker;

public final class ServicesPermissionListener extends PermissionRequestListener {
    public final RegionLocation location;
    public final HotelInfoServicesActivity servicesActivity;

    public ServicesPermissionListener(HotelInfoServicesActivity activity, RegionLocation location) {
        this.servicesActivity = activity;
        this.location = location;
    }

    @Override
    public final void onPermissionsDenied() {
        this.servicesActivity.checkVisitorLocation(this.location);
    }

    @Override
    public final void onPermissionsGranted() {
        LocationTracker.instance.restartLocationUpdates(60000L);
        this.servicesActivity.checkVisitorLocation(this.location);
    }
}
