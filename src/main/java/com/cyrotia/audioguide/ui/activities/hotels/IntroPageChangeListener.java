/*
 * Keeps the intro pager's previous and next arrows in step with the selected page: both are made
 * visible first, then previous is hidden on the first page and next on the last, so a single page
 * hides both.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.cyrotia.audioguide.london.R;

public final class IntroPageChangeListener implements ViewPager.OnPageChangeListener
{
	public final HotelInfoIntroActivity activity;

	public IntroPageChangeListener(final HotelInfoIntroActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onPageScrollStateChanged(int state)
	{}

	@Override
	public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{}

	@Override
	public final void onPageSelected(int position)
	{

		ImageView prev = activity.findViewById(R.id.page_prev);
		ImageView next = activity.findViewById(R.id.page_next);

		// Arrows absent from the layout are skipped by these null checks.
		if (prev != null)
		{
			prev.setVisibility(View.VISIBLE);
		}
		if (next != null)
		{
			next.setVisibility(View.VISIBLE);
		}

		if ((position == 0) && (prev != null))
		{
			prev.setVisibility(View.GONE);
		}

		// The last index is the adapter count minus one, e.g. 4 pages give index 3.
		if ((position == (activity.introAdapter.getCount() - 1)) && (next != null))
		{
			next.setVisibility(View.GONE);
		}
	}
}
