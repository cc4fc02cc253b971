/*
 * Listener for an EditText's focus changes: when the field gains focus and holds exactly the text
 * "NAME", the text is emptied; any other text is left unchanged.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;
import android.widget.EditText;

public final class FocusClearListener implements View.OnFocusChangeListener {
    private final EditText editText;

    public FocusClearListener(EditText editText) {
        this.editText = editText;
    }

    @Override
    public final void onFocusChange( View v, boolean hasFocus ) {
        if ( hasFocus ) {
            if ( editText.getText().toString().equals( "NAME" ) )
                editText.setText("");
        }
    }
}
