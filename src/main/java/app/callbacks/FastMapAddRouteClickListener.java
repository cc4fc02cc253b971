/*
 * Starts picking a location on the fast map for a route point: it marks the route calculation
 * area, shows a tip for three seconds and installs a one-shot position selector in AppData. When a
 * position is chosen, the selector writes its coordinates into the point, redraws the edited route
 * and its area, and stores the route as a favorite.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.LatLng;
import com.cyrotia.mtg.model.mobile.favorites.Point;
import com.cyrotia.mtg.model.mobile.favorites.UserRoute;

public class FastMapAddRouteClickListener implements View.OnClickListener {
    private final Point point;
    private final FastMapActivity activity;

    public FastMapAddRouteClickListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick(View v) {
        UserRoute editedUserRoute = AppData.getInstance().getEditedUserRoute();
        // The area is centred on the route's first point when the edited route has one, otherwise
        // on the current map center; an empty route is treated like no route.
        if (editedUserRoute != null && !editedUserRoute.getPoints().isEmpty()) {
            Point p = (Point) editedUserRoute.getPoints().get(0);
            activity.showRouteCalculationArea(new LatLng(p.getLat(), p.getLng()));
        } else {
            activity.showRouteCalculationArea(activity.mapView.getMapCenter());
        }
        activity.editPanel.clearMenuItems();
        activity.showDialogWithTimeout(3000L, activity.getString(R.string.planning_tool_select_point_tip));
        // Any selector already held by AppData is replaced by this one.
        AppData.getInstance().setPositionSelector(new MarkerFilter() {
            @Override
            public boolean accept(LatLng latLng, Marker marker) {
                // stop selecting positions on the map
                AppData.getInstance().setPositionSelector(null);

                point.setLat(latLng.getLat());
                point.setLng(latLng.getLng());
                activity.routeEditorPanel.showRoute(AppData.getInstance().getEditedUserRoute());
                FastMapActivity.refreshRouteArea(activity);
                FavoritesHelper.addFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                activity.mapView.getZoomLevel();
                return false;
            }
        });
    }
}
