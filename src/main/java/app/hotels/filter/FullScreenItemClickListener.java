/*
 * Handles a tap on a row of the full-screen filter popup. It flips the tapped FilterOption's
 * selected flag, scans the RouteHotelCallback's hotelItems children to set the select-all button,
 * and then redraws the activity's full-screen list. Nothing happens while the owner has no
 * listener.
 */
package app.hotels.filter;

import android.view.View;
import android.widget.AdapterView;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.RouteHotelCallback;

public final class FullScreenItemClickListener implements AdapterView.OnItemClickListener {

    public final FullScreenFilterPopup owner;

    public FullScreenItemClickListener(FullScreenFilterPopup owner) {
        this.owner = owner;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        if (owner.listener != null) {
            final FilterOption item =
                (FilterOption) owner.items.get(index);
            // Listener declares nothing, so the callback is recovered by a cast; a listener of any
            // other type throws ClassCastException here.
            RouteHotelCallback cb = (RouteHotelCallback) owner.listener;
            if (item.selected) {
                item.selected = false;
            } else {
                item.selected = true;
            }
            boolean selectAll = true, selectNone = true;
            // The scan covers cb.hotelItems children, not owner.items, so the tap shows in the
            // button only when the tapped option is also in that list.
            for (final FilterOption fi : cb.hotelItems.getChildren()) {
                if (fi.selected) {
                    selectNone = false;
                } else {
                    selectAll = false;
                }
            }

            // All selected gives the filled square and none selected gives the plain one, with the
            // drawable id also stored as the button's tag. A mixed state leaves both unchanged. An
            // empty child list keeps both flags true, so the filled square wins.
            if (selectAll) {
                cb.activity.fullScreenPopup.selectAllButton.setBackgroundResource(R.drawable.ic_background_square_2);
                cb.activity.fullScreenPopup.selectAllButton.setTag(Integer.valueOf(R.drawable.ic_background_square_2));
            } else if (selectNone) {
                cb.activity.fullScreenPopup.selectAllButton.setBackgroundResource(R.drawable.ic_background_square);
                cb.activity.fullScreenPopup.selectAllButton.setTag(Integer.valueOf(R.drawable.ic_background_square));
            }

            // This redraws the list through the activity's popup so that the toggled check box
            // appears.
            cb.activity.fullScreenPopup.adapter.notifyDataSetChanged();
        }
    }
}
