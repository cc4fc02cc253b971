/*
 * Confirm button of the full-screen sub-filter popup. It drops the filter when none of its
 * children is selected, then closes the popup.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterOption;

import java.util.Iterator;

public final class RouteHotelConfirmClickListener implements View.OnClickListener {
    public final HotelInfoRouteActivity activity;
    public final FilterOption hotelItem;

    public RouteHotelConfirmClickListener(HotelInfoRouteActivity hotelInfoRouteActivity, FilterOption filterOption) {
        this.activity = hotelInfoRouteActivity;
        this.hotelItem = filterOption;
    }

    public final void onClick(View view) {
        // Stays true until a selected child is found, so a filter with no children is also
        // dropped.
        boolean z = true;
        Iterator it = this.hotelItem.getChildren().iterator();
        while (it.hasNext()) {
            if (((FilterOption) it.next()).selected) {
                z = false;
                break;
            }
        }
        // nothing left checked: drop the whole filter
        if (z) {
            // The filter's key is removed both from the activity's selection and from the filter
            // popup.
            this.activity.selectedKeys.remove(this.hotelItem.key);
            this.activity.filterPopup.removeFilter(this.hotelItem.key);
        }
        // Clearing this marks that no sub-filter popup is open.
        this.activity.openSubFilterKey = null;
        if (this.activity.filterPopup != null) {
            this.activity.filterPopup.shade.setVisibility(8);
        }
        this.activity.fullScreenPopup.popup.dismiss();
    }
}
