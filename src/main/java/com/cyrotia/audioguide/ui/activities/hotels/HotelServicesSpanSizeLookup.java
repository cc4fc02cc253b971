/*
 * Sets how many grid columns each item of the services list takes, based on its view type.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import androidx.recyclerview.widget.GridLayoutManager;

public final class HotelServicesSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final HotelInfoServicesActivity activity;

    public HotelServicesSpanSizeLookup(HotelInfoServicesActivity hotelInfoServicesActivity) {
        this.activity = hotelInfoServicesActivity;
    }

    @Override
    public final int getSpanSize(int i) {
        // Example: types 95, 96, 97 and 98 return the full span count, so they fill a row. Type 99
        // takes 1 column and type 100 takes 2.
        int itemViewType = this.activity.adapter.getItemViewType(i);
        if (itemViewType != 95) {
            if (!(itemViewType == 96 || itemViewType == 97 || itemViewType == 98)) {
                if (itemViewType != 99) {
                    return itemViewType != 100 ? -1 : 2;
                }
                return 1;
            }
        }
        return this.activity.layoutManager.getSpanCount();
    }
}
