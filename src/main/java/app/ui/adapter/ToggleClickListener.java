/*
 * Expands or collapses one service row: a click flips that position's flag in the adapter's
 * checkedStates and then rebinds every row, so onBindViewHolder shows or hides the description,
 * image and service card.
 */
package app.ui.adapter;

import android.view.View;

public final class ToggleClickListener implements View.OnClickListener {
	public final ServiceListAdapter.ServiceViewHolder holder;
	public final int position;

	@Override
	public final void onClick(View view) {
		if (((Boolean) holder.adapter.checkedStates.get(position)).booleanValue()) {
			holder.adapter.checkedStates.set(position, Boolean.FALSE);
		} else {
			holder.adapter.checkedStates.set(position, Boolean.TRUE);
		}
		ServiceListAdapter adapter = holder.adapter;
		// All rows are rebound, not just the clicked one, and the position was captured when the
		// row was bound.
		adapter.notifyDataSetChanged();
	}

	public ToggleClickListener(ServiceListAdapter.ServiceViewHolder holder, int position) {
		this.holder = holder;
		this.position = position;
	}
}
