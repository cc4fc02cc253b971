/*
 * Touch listener that plays the shared alpha animation on the touched view and treats a press-down
 * as a back press on the route activity.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class RouteTouchListener implements View.OnTouchListener {
    public final HotelInfoRouteActivity activity;

    public RouteTouchListener(HotelInfoRouteActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            activity.onBackPressed();
        }
        // Returning false leaves the event unconsumed for the view's other handlers.
        return false;
    }
}
