/*
 * Runs the services activity's POI search when the keyboard's search action fires and reports it
 * handled; other editor actions return false so default handling applies.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

public final class SearchEditorActionListener implements TextView.OnEditorActionListener
{
	public final HotelInfoServicesActivity activity;

	public SearchEditorActionListener(final HotelInfoServicesActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean handled = false;
		if (actionId == EditorInfo.IME_ACTION_SEARCH) {
			activity.searchPois(v);
			handled = true;
		}
		return handled;
	}
}
