/*
 * Handles a click on a route row through its RouteViewHolder: with useFirstAction set it clears
 * the holder's selection, otherwise it selects the route at the stored index.
 */
package app.ui.adapter;

import android.view.View;

public final class ChoiceClickListener implements View.OnClickListener {
	public final RouteMapListAdapter.RouteViewHolder holder;
	public final int index;
	public final boolean useFirstAction;

	/**
	 * The constructor takes the flag before the index, which is the reverse of the field order.
	 */
	public ChoiceClickListener(RouteMapListAdapter.RouteViewHolder routeViewHolder, boolean useFirstAction, int index) {
		this.holder = routeViewHolder;
		this.useFirstAction = useFirstAction;
		this.index = index;
	}

	@Override
	public final void onClick(View view) {
		if (this.useFirstAction) {
			this.holder.clearSelection(view);
		} else {
			this.holder.selectRoute(view, this.index);
		}
	}
}
