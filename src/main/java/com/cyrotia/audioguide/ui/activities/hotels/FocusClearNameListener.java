/*
 * Clears the search field when it gains focus while its text is exactly "NAME", so typing starts
 * from an empty field; any other text is left as it is.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.EditText;

public final class FocusClearNameListener implements View.OnFocusChangeListener {
    public final EditText searchView;

    public FocusClearNameListener(EditText searchView) {
        this.searchView = searchView;
    }

    @Override
    public final void onFocusChange(View view, boolean focused) {
        if (focused && this.searchView.getText().toString().equals("NAME")) {
            this.searchView.setText("");
        }

    }
}
