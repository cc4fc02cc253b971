/*
 * After each edit, shows the clear icon when the search field has text and hides it when empty;
 * the other two callbacks do nothing.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.cyrotia.audioguide.london.R;

public final class SearchTextWatcher implements TextWatcher
{
	public final HotelInfoServicesActivity activity;
	public final EditText searchField;

	public SearchTextWatcher(final HotelInfoServicesActivity activity, final EditText searchField)
	{
		this.activity = activity;
		this.searchField = searchField;
	}

	@Override
	public final void beforeTextChanged(CharSequence s, int start, int count, int after)
	{}

	@Override
	public final void onTextChanged(CharSequence s, int start, int before, int count)
	{}

	@Override
	public final void afterTextChanged(Editable s)
	{
		// Looked up on each change; the icon must exist in the activity's layout, or the calls
		// below fail on null.
		ImageView mClearButton = activity.findViewById(R.id.clear_icon);

		if (searchField.getText().length() == 0) {
			mClearButton.setVisibility(View.GONE);
		} else {
			mClearButton.setVisibility(View.VISIBLE);
		}
	}
}
