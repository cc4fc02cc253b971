/*
 * One click handler class for two targets, chosen by an int type.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

public final class HotelClickListener implements View.OnClickListener {
    public final int type;
    public final Object target;

    /**
     * The type must match the target: 0 needs a HotelInfoHotelAndCityEnterActivity, and any other
     * value needs a RateView, or the cast in onClick throws.
     */
    public HotelClickListener(Object obj, int i) {
        this.type = i;
        this.target = obj;
    }

    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                ((HotelInfoHotelAndCityEnterActivity) this.target).goToHotelServicesActivity(view);
                return;
            default:
                ((RateView) this.target).setRating(3);
                return;
        }
    }
}
