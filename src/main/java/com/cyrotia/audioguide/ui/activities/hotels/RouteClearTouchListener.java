/*
 * Touch listener that flashes the touched view with the shared alpha animation and, on the
 * press-down event, rebuilds the route screen's help items.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class RouteClearTouchListener implements View.OnTouchListener {

    public final HotelInfoRouteActivity activity;

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // The help tour starts again from its first tooltip.
            activity.initHelpItems();
            activity.showHelpItem(0);
        }
        // Returning false leaves the event unconsumed, so the view's own handling, such as click
        // listeners, still runs.
        return false;
    }

    public RouteClearTouchListener(HotelInfoRouteActivity activity) {
        super();
        this.activity = activity;
    }
}
