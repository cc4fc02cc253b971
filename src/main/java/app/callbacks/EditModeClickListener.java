/*
 * Click handler that switches the map screen's route editor into edit mode and then hides its
 * menu.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class EditModeClickListener implements View.OnClickListener {
    public final FastMapActivity activity;

    public EditModeClickListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.routeEditorPanel.setEditMode(true);
        activity.routeEditorPanel.hideMenu();
    }
}
