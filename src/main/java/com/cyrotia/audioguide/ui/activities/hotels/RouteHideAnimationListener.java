/*
 * Runs when a hide animation ends: hides the map fragment's animated marker, then sets the map
 * view to the tracking mode given at construction.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.view.animation.Animation;

import com.cyrotia.audioguide.data.map.TrackingMode;
import app.animation.AnimationEndAdapter;

public final class RouteHideAnimationListener extends AnimationEndAdapter
{
	public final HotelInfoRouteActivity activity;
	public final TrackingMode trackingMode;

	public RouteHideAnimationListener(final HotelInfoRouteActivity activity, final TrackingMode trackingMode)
	{
		this.activity = activity;
		this.trackingMode = trackingMode;
	}

	@Override
    public final void onAnimationEnd(Animation animation)
	{
		// Runs at the animation's end, so the marker stays visible while it animates.
		activity.mapFragment.animatedMarker.setVisibility(View.GONE);
		activity.mapFragment.mapView.setUserLocationTrackingMode(trackingMode);
	}
}
