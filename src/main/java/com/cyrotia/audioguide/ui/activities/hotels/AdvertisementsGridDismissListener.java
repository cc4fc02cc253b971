package com.cyrotia.audioguide.ui.activities.hotels;

import android.widget.PopupWindow;

import app.hotels.filter.FilterItem;
import app.hotels.filter.HotelFilterPopup;

import java.util.ArrayList;

/**
 * When the filter popup closes, this reapplies the advertisement grid filters only if some child's
 * selection changed.
 */
public final class AdvertisementsGridDismissListener implements PopupWindow.OnDismissListener {
    public final HotelInfoAdvertisementsGridActivity activity;
    public final FilterItem filterItem;

    public AdvertisementsGridDismissListener(HotelInfoAdvertisementsGridActivity hotelInfoAdvertisementsGridActivity, FilterItem filterItem) {
        this.activity = hotelInfoAdvertisementsGridActivity;
        this.filterItem = filterItem;
    }

    @Override // android.widget.PopupWindow.OnDismissListener
    public final void onDismiss() {
        // With no saved selection there is nothing to compare against, so the filters stay
        // unchanged.
        if (this.activity.selectedStates == null) {
            return;
        }
        // Re-apply filters only if the selection differs from the one saved when the popup opened
        boolean changed = false;
        int index = 0;
        for (FilterItem child : (ArrayList<FilterItem>) (ArrayList) this.filterItem.getChildren()) {
            // selectedStates is read in step with the children, so it must hold at least as
            // many entries as there are children.
            if (child.selected && !(Boolean) this.activity.selectedStates.get(index)
                    || !child.selected && (Boolean) this.activity.selectedStates.get(index)) {
                changed = true;
                break;
            }
            index++;
        }
        if (changed) {
            this.activity.filterPanel.itemAdapter.notifyDataSetChanged();
            HotelFilterPopup filterPopup = this.activity.filterPanel;
            filterPopup.itemsGrid.setAdapter(filterPopup.itemAdapter);
            this.activity.updateSearchResults();
        }
    }
}
