/*
 * Opens the full-screen filter popup of the route screen when its filter control is pressed. On a
 * touch-down while the activity's filterPopupShown flag is false, it resets the shared search and
 * change state and reads the node's intersect or union mode. It copies the activity's filter items
 * into option objects and fills the popup with them. It then sizes the grid and the window from
 * the bottom bar layout mode and orientation, shows the window, and attaches the search watcher
 * and dismiss listener.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterOption;
import app.hotels.filter.FullScreenFilterPopup2;
import app.ui.adapter.FilterListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * {@link HotelInfoRouteActivity}
 */
public final class RouteFilterTouchListener implements View.OnTouchListener {

    public final HotelInfoRouteActivity activity;

    public RouteFilterTouchListener(HotelInfoRouteActivity hotelInfoRouteActivity) {
        this.activity = hotelInfoRouteActivity;
    }

    /**
     * Runs for every touch event. The fade and the hidden picture card apply to moves and releases
     * too, but only ACTION_DOWN can build the popup.
     */
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        v.startAnimation(AGActionBarActivity.alphaAnimation);
        activity.poiPicCardView.setVisibility(View.GONE);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (AppData.getInstance().isFavoritesMode()) {
                activity.favoritesButton.performClick();
            }
            if (!activity.filterPopupShown) {
                activity.filterPopup = new FullScreenFilterPopup2(activity, activity);
                // The set is created on first use and emptied on each opening, so changes are
                // tracked per popup session.
                if (activity.changedKeys == null) {
                    activity.changedKeys = new HashSet<>();
                }
                activity.changedKeys.clear();

                activity.searchWord = activity.getSearchWord();

                boolean intersectModeTemp;
                // Without a node id the popup starts in union mode. Otherwise the node filter map
                // and the node's FilterWrapper are created on demand, so the lookup below cannot
                // return null.
                if (activity.nodeId == null || activity.nodeId.isEmpty()) {
                    intersectModeTemp = false;
                } else {
                    if (AppData.getInstance().getMapOfNodeFilters() == null) {
                        AppData.getInstance().setMapOfNodeFilters(new HashMap<>());
                    }
                    if (AppData.getInstance().getMapOfNodeFilters().get(activity.nodeId) == null) {
                        AppData.getInstance().getMapOfNodeFilters().put(activity.nodeId, new FilterWrapper());
                    }
                    intersectModeTemp = AppData.getInstance().getMapOfNodeFilters().get(activity.nodeId).isLatchIsIntersect();
                }
                activity.intersectMode = intersectModeTemp;

                if (activity.filterOptions == null) {
                    activity.filterOptions = new ArrayList<>();
                }
                activity.filterOptions.clear();

                // Only two levels are copied: each item and its direct children, with key, label,
                // selected flag, node id and tags. Children of children are not carried over.
                for (FilterItem item : activity.getFilterItems()) {
                    FilterOption option = new FilterOption(item.key, item.label, item.selected, item.nodeId);
                    option.tags = item.tags;
                    if (item.getChildren().size() > 0) {
                        for (FilterItem sub : item.getChildren()) {
                            FilterOption so = new FilterOption(sub.key, sub.label, sub.selected, sub.nodeId);
                            so.tags = sub.tags;
                            option.getChildren().add(so);
                        }
                    }
                    activity.filterOptions.add(option);
                }

                // Options keyed by the node id plus "_pricecategory" stay in filterOptions but are
                // not offered in the popup; for node n7 the key n7_pricecategory is skipped.
                for (FilterOption item : activity.filterOptions) {
                    if (!item.key.equals(activity.nodeId + "_pricecategory")) {
                        activity.filterPopup.items.add(item);
                    }
                }

                // Alpha and icon rotation show the mode. Union gives the union label full opacity
                // and turns the icon to 0 degrees; intersect does the reverse and turns it to 180
                // degrees.
                if (!activity.intersectMode) {
                    activity.filterPopup.intersectLabel.setAlpha(0.5f);
                    activity.filterPopup.unionLabel.setAlpha(1.0f);
                    activity.filterPopup.intersectOrUnionIcon.setRotation(0.0f);
                } else {
                    activity.filterPopup.intersectLabel.setAlpha(1.0f);
                    activity.filterPopup.unionLabel.setAlpha(0.5f);
                    activity.filterPopup.intersectOrUnionIcon.setRotation(180.0f);
                }

                // The text is set before the watcher is attached, so filling in the saved word
                // does not fire a search. Resetting startTime to 0 makes the next keystroke start
                // one.
                activity.filterPopup.searchField.setText(activity.searchWord);

                activity.startTime.millis = 0;
                activity.filterPopup.searchField.addTextChangedListener(new RouteSearchTextWatcher(activity));

                FullScreenFilterPopup2 popup = activity.filterPopup;
                int sizeLevel = AGActionBarActivity.bottomBarLayoutMode;
                int orientation = activity.getResources().getConfiguration().orientation;
                int columns;
                // The grid has 4 columns when the bottom bar layout mode is above 0 and 3
                // otherwise. For example, mode 0 in landscape at 560dp width drops to 2.
                if (sizeLevel > 0) {
                    columns = 4;
                } else {
                    columns = 3;
                }
                // narrow landscape screens get fewer columns
                if (orientation == Configuration.ORIENTATION_LANDSCAPE && sizeLevel == 0 && popup.screenWidthDp < 600) {
                    columns = 2;
                }
                popup.filterList = (RecyclerView) popup.contentView.findViewById(R.id.hotelInfoFilterRecyclerView);
                popup.filterList.setNestedScrollingEnabled(false);
                int padding = AGActionBarActivity.paddingUnit;
                popup.filterList.setPadding(padding / 2, 0, padding / 2, padding * 3);
                popup.gridLayout = new GridLayoutManager(popup.context, columns);
                popup.gridLayout.setSmoothScrollbarEnabled(true);
                popup.filterList.setLayoutManager(popup.gridLayout);
                popup.filterState = new FilterListAdapter(popup.activity, popup.items, columns, sizeLevel);
                popup.filterList.setAdapter(popup.filterState);
                popup.popupWindow.setOutsideTouchable(false);
                popup.popupWindow.setFocusable(true);
                popup.popupWindow.setAnimationStyle(android.R.style.Animation_Translucent);
                // -1 is MATCH_PARENT, so by default the window fills the screen at x 0. Size level
                // 2 uses a right-aligned width of 540dp: density 2 on a 2560px-wide screen gives
                // width 1080 and x 1480. In landscape, level 1 takes the screen height in pixels
                // as its width, also right-aligned. In portrait, level 2 limits the height to
                // 900dp.
                int height = -1;
                int width;
                int x;
                if (sizeLevel == 2) {
                    width = (int) (popup.density * 540.0f);
                    x = popup.metrics.widthPixels - width;
                } else {
                    width = -1;
                    x = 0;
                }
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (sizeLevel == 1) {
                        width = popup.metrics.heightPixels;
                        x = popup.metrics.widthPixels - width;
                    }
                } else if (sizeLevel == 2) {
                    height = (int) (popup.density * 900.0f);
                }
                popup.popupWindow.setWidth(width);
                popup.popupWindow.setHeight(height);
                v.getLocationOnScreen(new int[2]);
                // Gravity 0 with y 0 places the window's left edge at x along the top of the
                // screen.
                popup.popupWindow.showAtLocation(v, 0, x, 0);

                activity.filterPopup.popupWindow.setOnDismissListener(new RoutePopupDismissListener(activity));

                if (activity.searchWord.isEmpty()) {
                    activity.filterPopup.clearIcon.setVisibility(View.GONE);
                } else {
                    activity.filterPopup.clearIcon.setVisibility(View.VISIBLE);
                }

                activity.filterPopupShown = true;
                activity.setFilterShown(true);
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling still
        // runs.
        return false;
    }
}
