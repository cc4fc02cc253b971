/*
 * Removes one point from the edited route in AppData and refreshes the route editor panel; the
 * edit panel's menu and edited point are cleared first.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.RouteActivity;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public class RoutePointDeleteClickListener implements View.OnClickListener{
    private final RouteActivity activity;
    private final Point point;

    public RoutePointDeleteClickListener(RouteActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public void onClick(View v) {
        activity.editPanel.clearMenuItems();
        activity.editPanel.clearEditedPoint();
        RouteEditorPanel panel = activity.routeEditorPanel;
        // Removing by object drops the first element equal to point; if none matches, the list is
        // unchanged and the panel still refreshes.
        AppData.getInstance().getEditedUserRoute().getPoints().remove(point);
        // refreshRoute runs after the removal, so it sees the shortened list.
        panel.refreshRoute();
    }
}
