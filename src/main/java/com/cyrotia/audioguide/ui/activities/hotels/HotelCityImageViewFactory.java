/*
 * Supplies the views that a ViewSwitcher alternates between. Each call builds a fresh ImageView
 * that fills its frame parent, shrinks the image to fit without enlarging or cropping it, and lets
 * its bounds follow the image's aspect ratio.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ViewSwitcher;

public final class HotelCityImageViewFactory implements ViewSwitcher.ViewFactory {
	public final HotelInfoHotelAndCityEnterActivity activity;

	public HotelCityImageViewFactory(final HotelInfoHotelAndCityEnterActivity activity) {
		this.activity = activity;
	}

	@Override
	public View makeView() {
		ImageView iv = new ImageView(activity.getApplicationContext());
		iv.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		iv.setAdjustViewBounds(true);
		iv.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return iv;
	}
}
