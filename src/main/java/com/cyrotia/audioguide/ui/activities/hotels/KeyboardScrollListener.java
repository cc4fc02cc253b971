/*
 * On every global layout pass, compares the root view's height with the watched view's height and,
 * when the root is more than 100 pixels taller, scrolls the questionnaire to its bottom.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

public final class KeyboardScrollListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final View view;
	public final HotelInfoQuestionnaireActivity activity;

	public KeyboardScrollListener(final HotelInfoQuestionnaireActivity activity, final View view)
	{
		this.activity = activity;
		this.view = view;
	}

	@Override
    public final void onGlobalLayout()
	{
		int heightDiff = view.getRootView().getHeight() - view.getHeight();
		if (heightDiff > 100) {
			// Posting defers the scroll until the current layout pass ends, so fullScroll uses the
			// new sizes.
			activity.questionnaireScrollView.post(new Runnable()
			{
				@Override
                public final void run()
				{
					activity.questionnaireScrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}
}
