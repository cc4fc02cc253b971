/*
 * A checkbox preference whose on-screen box shows the inverse of the stored checked value.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.preference.CheckBoxPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.stfalcon.chatkit.R;

public class StyleableCheckBoxPreference extends CheckBoxPreference {

    public StyleableCheckBoxPreference(Context c) {
        this(c, null);
    }

    public StyleableCheckBoxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void onBindView(View view) {
        super.onBindView(view);

        // The widget is found by the chatkit library's checkbox id, and the inversion is skipped
        // when no Checkable view has that id.
        View checkboxView = view.findViewById(R.id.checkbox);
        if (checkboxView != null && checkboxView instanceof Checkable) {
            ((Checkable) checkboxView).setChecked(!isChecked());
        }
    }
}
