/*
 * Makes search-header rows span all spanCount columns; every other item takes one column.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import androidx.recyclerview.widget.GridLayoutManager;

import com.cyrotia.audioguide.json.GlobalSearchHeader;

public final class SearchItemsSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
    public final HotelInfoSearchItemsGridActivity activity;

    public SearchItemsSpanSizeLookup(HotelInfoSearchItemsGridActivity hotelInfoSearchItemsGridActivity) {
        this.activity = hotelInfoSearchItemsGridActivity;
    }

    @Override // androidx.recyclerview.widget.GridLayoutManager.SpanSizeLookup
    public final int getSpanSize(int i) {
        // The position indexes activity.items, so that list must match the adapter's contents.
        return this.activity.items.get(i) instanceof GlobalSearchHeader ? this.activity.spanCount : 1;
    }
}
