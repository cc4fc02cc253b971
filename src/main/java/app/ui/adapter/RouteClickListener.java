/*
 * Reacts to a click on a filter row according to the adapter's hosting activity. A
 * HotelInfoRouteActivity has the stored filter option marked as selected. For a FastMapActivity,
 * the click only checks that its filterView is non-null, throwing NullPointerException if it is
 * not. Any other activity ignores the click.
 */
package app.ui.adapter;

import android.app.Activity;
import android.view.View;

import app.hotels.filter.FilterOption;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoRouteActivity;

import java.util.Objects;

public final class RouteClickListener implements View.OnClickListener {
	public final FilterOption hotelNode;
	public final FilterListAdapter.FilterViewHolder holder;

	public RouteClickListener(FilterListAdapter.FilterViewHolder filterViewHolder, FilterOption filterOption) {
		this.holder = filterViewHolder;
		this.hotelNode = filterOption;
	}

	@Override
	public final void onClick(View view) {
		Activity activity = this.holder.adapter.activity;
		if (activity instanceof HotelInfoRouteActivity) {
			((HotelInfoRouteActivity) activity).setFilterSelected(this.hotelNode, true);
		} else if (activity instanceof FastMapActivity) {
			Objects.requireNonNull(((FastMapActivity) activity).filterView);
		}
	}
}
