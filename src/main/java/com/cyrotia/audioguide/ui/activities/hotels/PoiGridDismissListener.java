package com.cyrotia.audioguide.ui.activities.hotels;

import android.widget.PopupWindow;

import app.hotels.filter.FilterItem;
import app.hotels.filter.HotelFilterPopup;

import java.util.ArrayList;

/**
 * When the filter popup closes, this reapplies the POI grid filters only if some child's selection
 * changed.
 */
public final class PoiGridDismissListener implements PopupWindow.OnDismissListener {
    public final HotelInfoPOIStaticGridActivity activity;
    public final FilterItem filterItem;

    public PoiGridDismissListener(HotelInfoPOIStaticGridActivity hotelInfoPOIStaticGridActivity, FilterItem filterItem) {
        this.activity = hotelInfoPOIStaticGridActivity;
        this.filterItem = filterItem;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        // With no saved selection there is nothing to compare against, so the filters are left as
        // they are.
        if (this.activity.expandedStates == null) {
            return;
        }
        // Re-apply filters only if the selection differs from the one saved when the popup opened
        boolean changed = false;
        int index = 0;
        for (FilterItem child : (ArrayList<FilterItem>) (ArrayList) this.filterItem.getChildren()) {
            // expandedStates is read in step with the children, so it needs at least as many
            // entries as there are children.
            if (child.selected && !(Boolean) this.activity.expandedStates.get(index)
                    || !child.selected && (Boolean) this.activity.expandedStates.get(index)) {
                changed = true;
                break;
            }
            index++;
        }
        if (changed) {
            this.activity.filterPopup.itemAdapter.notifyDataSetChanged();
            HotelFilterPopup filterPopup = this.activity.filterPopup;
            filterPopup.itemsGrid.setAdapter(filterPopup.itemAdapter);
            this.activity.applyFilters();
        }
    }
}
