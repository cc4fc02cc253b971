/*
 * Handles double taps on a TouchImageView2 by switching between maximum and minimum zoom, scaling
 * the view's matrix around its centre and then clamping it.
 */
package app.ui.adapter;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView2;

public final class TouchImageView2GestureListener extends GestureDetector.SimpleOnGestureListener {
	public final TouchImageView2 view;

	public TouchImageView2GestureListener(TouchImageView2 touchImageView2) {
		this.view = touchImageView2;
	}

	@Override
	public final boolean onDoubleTap(MotionEvent motionEvent) {
		float previousZoom = this.view.currentZoom;
		TouchImageView2 touchImageView2 = this.view;
		float currentZoom = touchImageView2.currentZoom;
		float newZoom = touchImageView2.maxZoom;
		// Below maximum the view zooms to maximum; at or above it, it returns to minimum.
		if (!(currentZoom < newZoom)) {
			newZoom = touchImageView2.minZoom;
		}
		touchImageView2.currentZoom = newZoom;
		// The matrix is scaled by the ratio, not the absolute zoom. Example: zoom 1 with max 3
		// gives scale 3; a second double tap from 3 with min 1 gives scale 1/3.
		float scale = this.view.currentZoom / previousZoom;
		this.view.matrix.postScale(scale, scale, this.view.viewWidth / 2, this.view.viewHeight / 2);
		this.view.clampToBounds();
		return true;
	}

	@Override
	public final boolean onDoubleTapEvent(MotionEvent motionEvent) {
		return true;
	}

	@Override
	public final boolean onDown(MotionEvent motionEvent) {
		return true;
	}

	@Override
	public final void onLongPress(MotionEvent motionEvent) {
		super.onLongPress(motionEvent);
	}
}
