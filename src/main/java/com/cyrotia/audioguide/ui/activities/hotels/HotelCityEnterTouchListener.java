/*
 * Forwards each touch on the city entry view to the activity's city gesture detector.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

public final class HotelCityEnterTouchListener implements View.OnTouchListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public HotelCityEnterTouchListener(HotelInfoHotelAndCityEnterActivity hotelInfoHotelAndCityEnterActivity) {
        this.activity = hotelInfoHotelAndCityEnterActivity;
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Returns true only when the detector consumed the event, which lets the view handle the
        // touches it ignores.
        return this.activity.cityGestureDetector.onTouchEvent(motionEvent);
    }
}
