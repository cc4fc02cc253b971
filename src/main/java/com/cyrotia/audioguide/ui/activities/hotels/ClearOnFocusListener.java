/*
 * Empties the search field when it gains focus, if the app-wide clear-search flag is set or the
 * field still shows the placeholder text "NAME". Losing focus changes nothing.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.EditText;

import com.cyrotia.audioguide.data.AppData;

public final class ClearOnFocusListener implements View.OnFocusChangeListener {
    public final EditText searchBar;

    public ClearOnFocusListener(EditText searchBar) {
        this.searchBar = searchBar;
    }

    @Override
    public final void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus && (AppData.getInstance().isClearSearch() || searchBar.getText().toString().equals("NAME"))) {
            searchBar.setText("");
        }
    }
}
