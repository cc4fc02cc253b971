/*
 * Passes device orientation readings, sampled at the normal sensor rate, straight to the
 * take-photo activity's updateOrientation.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.Context;
import android.hardware.SensorManager;
import android.view.OrientationEventListener;

public final class TakePhotoOrientationListener extends OrientationEventListener
{
	public final HotelInfoTakePhotoActivity activity;

	public TakePhotoOrientationListener(final HotelInfoTakePhotoActivity activity, Context c)
	{
		super(c, SensorManager.SENSOR_DELAY_NORMAL);
		this.activity = activity;
	}

	@Override
	public final void onOrientationChanged(int orientation)
	{
		// The value arrives unchanged, including ORIENTATION_UNKNOWN (-1) when the device lies
		// flat.
		activity.updateOrientation(orientation);
	}
}
