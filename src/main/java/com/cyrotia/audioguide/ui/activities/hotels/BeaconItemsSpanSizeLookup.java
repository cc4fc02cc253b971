/*
 * Makes search-header rows span the full grid width while every other item takes one column.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cyrotia.audioguide.json.GlobalSearchHeader;

public final class BeaconItemsSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final HotelInfoBeaconItemsGridActivity activity;

    public BeaconItemsSpanSizeLookup(HotelInfoBeaconItemsGridActivity hotelInfoBeaconItemsGridActivity) {
        this.activity = hotelInfoBeaconItemsGridActivity;
    }

    @Override // androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
    public final int getSpanSize(int i) {
        // The position indexes displayedItems, which must stay in step with the adapter's data so
        // that header rows line up.
        return this.activity.displayedItems.get(i) instanceof GlobalSearchHeader ? this.activity.columnCount : 1;
    }
}
