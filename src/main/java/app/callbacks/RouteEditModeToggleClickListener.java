/*
 * On click, switches the route editor panel into edit mode and then hides its menu.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.RouteActivity;

public class RouteEditModeToggleClickListener implements View.OnClickListener {
    private final RouteActivity activity;

    public RouteEditModeToggleClickListener(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.routeEditorPanel.setEditMode(true);
        activity.routeEditorPanel.hideMenu();
    }
}
