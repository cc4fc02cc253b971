/*
 * When the route filter popup closes, clears the activity's popup state, saves the intersect mode
 * and search word into the node's filter wrapper, copies each option's selected flag onto the
 * activity's filter items, and refreshes the bottom bar in some layouts.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.content.res.Configuration;
import android.widget.PopupWindow;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.FilterWrapper;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import app.hotels.filter.FilterItem;
import app.hotels.filter.FilterOption;

import java.util.List;

public final class RoutePopupDismissListener implements PopupWindow.OnDismissListener
{
	public final HotelInfoRouteActivity activity;

	public RoutePopupDismissListener(final HotelInfoRouteActivity activity)
	{
		this.activity = activity;
	}

	@Override
	public final void onDismiss()
	{
		activity.filterPopupShown = false;
		// filterPopup may be null; when present its inner window is dismissed as well.
		if (activity.filterPopup != null)
		{
			activity.filterPopup.popupWindow.dismiss();
		}
		activity.currentPopup = null;

		// save latch and search word of the node filter
		((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(activity.nodeId)).setLatchIsIntersect(activity.intersectMode);
		((FilterWrapper) AppData.getInstance().getMapOfNodeFilters().get(activity.nodeId)).setSearchWord(activity.searchWord);

		int categoryCnt = 0;
		List<FilterItem> categories = activity.getFilterItems();
		// Options and items are matched by position, so both must list categories and
		// subcategories in the same order, with at least as many items as options, or get throws.
		for (FilterOption category : activity.filterOptions)
		{
			if (category.selected)
			{
				categories.get(categoryCnt).selected = true;
			} else
			{
				categories.get(categoryCnt).selected = false;
			}

			// Subcategories are copied the same way, their counter restarting at 0 for each
			// category.
			if (category.getChildren().size() > 0)
			{
				int subcategoryCnt = 0;
				for (FilterOption subCategory : category.getChildren())
				{
					if (subCategory.selected)
					{
						categories.get(categoryCnt).getChildren().get(subcategoryCnt).selected = true;
					} else
					{
						categories.get(categoryCnt).getChildren().get(subcategoryCnt).selected = false;
					}
					subcategoryCnt++;
				}
			}
			categoryCnt++;
		}

		// The bottom bar is refreshed in layout mode 0 always and in mode 1 only in portrait;
		// other modes skip it.
		if ((AGActionBarActivity.bottomBarLayoutMode == 0) || ((AGActionBarActivity.bottomBarLayoutMode == 1) && (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)))
		{
			activity.updateBottomBar(null);
		}
	}
}
