/*
 * Turns touches on the hotel and city screen into slideshow navigation. A horizontal fling steps
 * the activity's images forward or back and sets skipNextSlide. A single tap dims the image views
 * and opens the hotel root page. onDown returns true so the detector keeps receiving the rest of
 * the gesture, while scrolls and long presses are ignored.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.london.R;

public final class HotelCityGestureListener implements GestureDetector.OnGestureListener {
	public final HotelInfoHotelAndCityEnterActivity activity;

	public HotelCityGestureListener(final HotelInfoHotelAndCityEnterActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onDown(final MotionEvent event) {
		return true;
	}

	@Override
	public boolean onFling(final MotionEvent event1, final MotionEvent event2, float velocityX, float velocityY) {
		try {
			// A fling that drifts more than 250 px vertically is not a swipe. A swipe needs over
			// 120 px of horizontal travel and over 100 px/s horizontal speed; for example, x going
			// from 400 to 250 at 300 px/s shows the next image.
			if (Math.abs(event1.getY() - event2.getY()) > 250.0F) return false;
			if (event1.getX() - event2.getX() > 120.0F && Math.abs(velocityX) > 100.0F) { // right to left swipe
				HotelInfoHotelAndCityEnterActivity.showNextImage(activity);
			} else if (event2.getX() - event1.getX() > 120.0F && Math.abs(velocityX) > 100.0F) { // left to right swipe
				HotelInfoHotelAndCityEnterActivity.showPreviousImage(activity);
			} else {
				return true;
			}
			// Reached only after a swipe has changed the image.
			activity.skipNextSlide = true;
		} catch (final Exception ignored) {
		}
		return true;
	}

	@Override
	public void onLongPress(final MotionEvent event) {
	}

	@Override
	public boolean onScroll(final MotionEvent event1, final MotionEvent event2, final float distanceX, final float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(final MotionEvent event) {
	}

	@Override
	public boolean onSingleTapUp(final MotionEvent event) {
		activity.mainImageSwitcher.setAlpha(0.5F);
		if (activity.containImage) {
			final LinearLayout linearLayout = activity.findViewById(R.id.backPictureShadowLL);
			if (linearLayout != null && linearLayout.getVisibility() == View.VISIBLE) {
				linearLayout.setAlpha(0.1F);
			}

			final ImageView imageView = activity.findViewById(R.id.backPictureIV);
			if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
				imageView.setAlpha(0.5F);
			}
		}
		activity.openHotelRootPage();
		return true;
	}
}
