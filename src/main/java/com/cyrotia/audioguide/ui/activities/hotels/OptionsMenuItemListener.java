/*
 * Handles taps in the route screen's settings popup. The item with order 1 flips the always-speak
 * preference and swaps its checkbox icon, then the grid redraws.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.london.R;
import app.settings.AppPreferences;
import app.hotels.filter.MenuItemData;
import app.hotels.filter.ToolbarPopupMenu;

public final class OptionsMenuItemListener implements ToolbarPopupMenu.OnMenuItemClickListener {
    public final HotelInfoRouteActivity activity;

    public OptionsMenuItemListener(HotelInfoRouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onMenuItemClick(MenuItemData item, View view) {
        if (item.order == 1) {
            boolean speechAlways = AppPreferences.instance.isSpeechAlways();
            AppPreferences.instance.setSpeechAlways(!speechAlways);

            // speechAlways holds the old value, so true means it was just turned off and the box
            // is shown unchecked.
            if (speechAlways) {
                activity.settingsPopup.setItemIcon(1, R.drawable.box_unchecked_128_white);
            } else {
                activity.settingsPopup.setItemIcon(1, R.drawable.box_checked_128_white);
            }

            activity.settingsPopup.adapter.notifyDataSetChanged();
            activity.settingsPopup.gridView.setAdapter(activity.settingsPopup.adapter);
        }
        // True is returned for every item, including items this listener ignores.
        return true;
    }
}
