/*
 * Inflates the bottom_toolbar layout into this LinearLayout; the constructor is its only logic, so
 * its content and behaviour come from that layout.
 */
package com.cyrotia.audioguide.ui.components.hotels;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.cyrotia.audioguide.london.R;

public class BottomToolbar extends LinearLayout {
    public BottomToolbar(Context context, AttributeSet attrs) {
        super(context, attrs );
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.bottom_toolbar, this);
    }
}
