/*
 * Touch handler that plays the shared action-bar fade animation on every touch and sends the hotel
 * route activity home on the press, leaving the event unconsumed.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class GoHomeTouchListener implements View.OnTouchListener {
    public final HotelInfoRouteActivity activity;

    public GoHomeTouchListener(HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        // Action 0 is ACTION_DOWN, so goHome runs once per gesture, on the initial press.
        if (event.getAction() == 0) {
            this.activity.goHome(v);
        }
        return false;
    }
}
