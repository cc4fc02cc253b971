/*
 * Toggles a route row's selection: a row built as selected sets selectedPosition back to -1, and
 * any other row makes its own position the selected one. It then refreshes the row at
 * expandedPosition and the tapped row.
 */
package app.ui.adapter;

import android.view.View;

public final class SelectionClickListener implements View.OnClickListener {

    public final RouteMapListAdapter.RouteViewHolder holder;
    public final boolean selected;
    public final int position;

    public SelectionClickListener(RouteMapListAdapter.RouteViewHolder holder, boolean selected, int position) {
        this.holder = holder;
        this.selected = selected;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        RouteMapListAdapter adapter = holder.adapter;
        adapter.selectedPosition = selected ? -1 : position;
        adapter.notifyItemChanged(adapter.expandedPosition);
        holder.adapter.notifyItemChanged(position);
    }

}
