/*
 * "Select all" button of the full-screen filter popup. It sets every child of the filter option to
 * selected or unselected, updates the button's image and tag to match, and redraws the list.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import app.hotels.filter.FilterOption;
import com.cyrotia.audioguide.london.R;

import java.util.Iterator;

public final class RouteToggleAllClickListener implements View.OnClickListener {
    public final HotelInfoRouteActivity activity;
    public final FilterOption hotelItem;

    public RouteToggleAllClickListener(HotelInfoRouteActivity hotelInfoRouteActivity, FilterOption filterOption) {
        this.activity = hotelInfoRouteActivity;
        this.hotelItem = filterOption;
    }

    public final void onClick(View view) {
        int i = 0;
        // The tag is the only record of the button's state. A null tag makes the click do nothing.
        Object tag = this.activity.fullScreenPopup.selectAllButton.getTag();
        if (tag != null) {
            // the tag tells whether "select all" is currently checked
            if (!(tag instanceof String && tag.equals("res/drawable/ic_background_square_2.xml"))
                    && !(tag instanceof Integer && ((Integer) tag).intValue() == R.drawable.ic_background_square_2)) {
                // Either form of the checked tag, the resource path string or the resource id,
                // leaves i at 0 and so clears all children. Any other tag sets i to 1 and selects
                // them all.
                i = 1;
            }
            Iterator it;
            if (i != 0) {
                it = this.hotelItem.getChildren().iterator();
                while (it.hasNext()) {
                    ((FilterOption) it.next()).selected = true;
                }
                this.activity.fullScreenPopup.selectAllButton.setBackgroundResource(R.drawable.ic_background_square_2);
                // The tag is now always stored as an Integer id, so the next click reads it
                // through the Integer check.
                this.activity.fullScreenPopup.selectAllButton.setTag(Integer.valueOf(R.drawable.ic_background_square_2));
            } else {
                it = this.hotelItem.getChildren().iterator();
                while (it.hasNext()) {
                    ((FilterOption) it.next()).selected = false;
                }
                this.activity.fullScreenPopup.selectAllButton.setBackgroundResource(R.drawable.ic_background_square);
                this.activity.fullScreenPopup.selectAllButton.setTag(Integer.valueOf(R.drawable.ic_background_square));
            }
            this.activity.fullScreenPopup.adapter.notifyDataSetChanged();
            // The adapter is set on the list again after the notify call, which rebinds every row
            // with the new selections.
            this.activity.fullScreenPopup.listView.setAdapter(this.activity.fullScreenPopup.adapter);
        }
    }
}
