/*
 * Touch listener whose onTouch always returns true, so every touch counts as handled and stops at
 * the view it is attached to.
 */
package com.cyrotia.audioguide.ui.components;

import android.view.MotionEvent;
import android.view.View;

public final class TouchBlocker implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        return true;
    }
}
