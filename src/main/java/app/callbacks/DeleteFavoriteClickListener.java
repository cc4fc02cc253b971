/*
 * Confirm handler for deleting a favourite route by id: it removes the route from the screen's
 * userRoutes list and from the stored favourites, dismisses the dialog, then reloads the routes
 * and tells the adapter to redraw.
 */
package app.callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.data.favorites.FavoritesHelper;

public final class DeleteFavoriteClickListener implements DialogInterface.OnClickListener {

    public final RouteItemActions holder;
    public final String routeId;

    public DeleteFavoriteClickListener(RouteItemActions holder, String routeId) {
        this.holder = holder;
        this.routeId = routeId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        holder.outer.userRoutes.remove(FavoritesHelper.getFavoriteRoute(routeId));
        FavoritesHelper.removeFavoriteRoute(FavoritesHelper.getFavoriteRoute(routeId));
        dialog.dismiss();
        holder.outer.loadUserRoutes();
        holder.outer.userRoutesAdapter.notifyDataSetChanged();
    }
}
