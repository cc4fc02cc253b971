/*
 * Click handler for removing one point from the route being edited. It clears and hides the edit
 * panel's menu, removes the point from the edited route's point list, and then has the route
 * editor panel refresh the route so the change shows.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.components.RouteEditorPanel;
import com.cyrotia.mtg.model.mobile.favorites.Point;

public final class RemovePointClickListener implements View.OnClickListener {
    public final FastMapActivity activity;
    public final Point point;

    public RemovePointClickListener(FastMapActivity activity, Point point) {
        this.activity = activity;
        this.point = point;
    }

    @Override
    public final void onClick(View v) {
        activity.editPanel.clearMenuItems();
        activity.editPanel.hideMenu();
        RouteEditorPanel panel = activity.routeEditorPanel;
        AppData.getInstance().getEditedUserRoute().getPoints().remove(point);
        panel.refreshRoute();
    }
}
