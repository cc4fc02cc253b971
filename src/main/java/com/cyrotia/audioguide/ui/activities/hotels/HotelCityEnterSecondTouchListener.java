/*
 * Forwards each touch on the hotel entry view to the activity's hotel gesture detector.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

public final class HotelCityEnterSecondTouchListener implements View.OnTouchListener {
    public final HotelInfoHotelAndCityEnterActivity activity;

    public HotelCityEnterSecondTouchListener(HotelInfoHotelAndCityEnterActivity hotelInfoHotelAndCityEnterActivity) {
        this.activity = hotelInfoHotelAndCityEnterActivity;
    }

    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // The detector's result becomes the return value, so the touch counts as consumed only
        // when the detector handled it.
        return this.activity.hotelGestureDetector.onTouchEvent(motionEvent);
    }
}
