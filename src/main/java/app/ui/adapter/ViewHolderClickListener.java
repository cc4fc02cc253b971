/*
 * Forwards a tap to the holder's clearSelection with the tapped view; the behaviour lives in the
 * holder.
 */
package app.ui.adapter;

import android.view.View;

public final class ViewHolderClickListener implements View.OnClickListener {

    public final RouteMapListAdapter.RouteViewHolder holder;

    public ViewHolderClickListener(RouteMapListAdapter.RouteViewHolder holder) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        holder.clearSelection(v);
    }

}
