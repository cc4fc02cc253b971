/*
 * Dismiss handler of a route filter popup. It turns the arrow back and compares each child's
 * selection with the states saved when the popup opened. If any child changed, it either refilters
 * the whole route view or only updates the counts and chips, depending on the bottom bar layout
 * and the orientation.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.widget.ImageView;
import android.widget.PopupWindow;

import app.hotels.filter.FilterOption;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import java.util.Iterator;

public final class RoutePopupDismissListener2 implements android.widget.PopupWindow.OnDismissListener {
    public final HotelInfoRouteActivity activity;
    public final ImageView arrow;
    public final FilterOption hotelItem;

    public RoutePopupDismissListener2(HotelInfoRouteActivity hotelInfoRouteActivity, ImageView imageView, FilterOption filterOption) {
        this.activity = hotelInfoRouteActivity;
        this.arrow = imageView;
        this.hotelItem = filterOption;
    }

    public final void onDismiss() {
        // The arrow goes back to 0 degrees on every dismissal, even when nothing changed.
        this.arrow.setRotation(0.0f);
        // Without saved states there is nothing to compare, so no refresh happens.
        if (this.activity.previousStates != null) {
            // refresh only if a child's selection differs from the state saved when the popup opened
            boolean shouldRefresh = false;
            Iterator it = this.hotelItem.getChildren().iterator();
            int i = 0;
            while (it.hasNext()) {
                FilterOption childsItem = (FilterOption) it.next();
                // previousStates must have an entry for each child at the same index. Example: a
                // child saved false and now selected sets shouldRefresh.
                if ((childsItem.selected && !((Boolean) this.activity.previousStates.get(i)).booleanValue()) || (!childsItem.selected && ((Boolean) this.activity.previousStates.get(i)).booleanValue())) {
                    shouldRefresh = true;
                    break;
                }
                i++;
            }
            if (shouldRefresh) {
                // Orientation 1 is Configuration.ORIENTATION_PORTRAIT. Layout mode 0, or mode 1 in
                // portrait, gets the full applyFilters(true) refilter.
                if (AGActionBarActivity.bottomBarLayoutMode == 0 || (AGActionBarActivity.bottomBarLayoutMode == 1 && this.activity.getResources().getConfiguration().orientation == 1)) {
                    this.activity.applyFilters(true);
                    return;
                }
                // In other layouts, only the popup's count label, the chips and the filter list
                // are refreshed. The first value of the result becomes the count text.
                int[] counts = this.activity.applyFilterResults();
                this.activity.filterPopup.countView.setText(new StringBuilder().append(counts[0]).toString());
                this.activity.refreshSelectedChips();
                this.activity.filterPopup.filterState.notifyDataSetChanged();
            }
        }
    }
}
