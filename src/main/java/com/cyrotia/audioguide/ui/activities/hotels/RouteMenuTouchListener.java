/*
 * Touch listener that, on press-down, builds a toolbar popup for the route screen with a single
 * checkbox item for POI notifications. The popup is sized by the bottom bar layout mode and
 * anchored to the touched view. Clicks on the item go to OptionsMenuItemListener.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.MotionEvent;
import android.view.View;

import app.hotels.filter.ToolbarPopupMenu;
import app.settings.AppPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public final class RouteMenuTouchListener implements View.OnTouchListener {

    public final HotelInfoRouteActivity activity;

    public RouteMenuTouchListener(HotelInfoRouteActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        view.startAnimation(AGActionBarActivity.alphaAnimation);
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            // Size grows with the layout mode: mode 0 gives 40, mode 1 gives 60 and mode 2 gives
            // 80. The same value is passed twice to addStringItem below.
            int menuSize = 40 + 4 * 5 * AGActionBarActivity.bottomBarLayoutMode;
            // A new popup is built on each press and replaces activity.settingsPopup.
            activity.settingsPopup = new ToolbarPopupMenu(activity, AGActionBarActivity.bottomBarLayoutMode,
                    false, R.layout.map_hotels_popup_menu, null);
            int stringId = R.string.notify_poi;
            boolean art = AppPreferences.instance.isSpeechAlways();
            int icon;
            // The checkbox icon mirrors the current speech-always preference, so the item shows
            // that state when the menu opens.
            if (art) {
                icon = R.drawable.box_checked_128_white;
            } else {
                icon = R.drawable.box_unchecked_128_white;
            }
            activity.settingsPopup.addStringItem(1, stringId, icon, menuSize, menuSize,
                    R.color.color_blue_popup_menu_transparent_2);
            activity.settingsPopup.itemClickListener = new OptionsMenuItemListener(activity);
            activity.settingsPopup.showAtAnchor(view, AGActionBarActivity.bottomBarLayoutMode,
                    activity.getResources().getConfiguration().orientation,
                    R.color.color_blue_popup_menu_transparent_2);
        }
        return false;
    }
}
