/*
 * Asks for confirmation before deleting the edited route. The route menu is hidden and an untitled
 * yes/no dialog names the route; yes removes the route from favorites, dismisses the dialog and
 * clears the editor panel.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.RouteActivity;

import app.dialog.AlertDialogBuilder;

public class RouteDeleteClickListener implements View.OnClickListener {
    private final RouteActivity activity;

    public RouteDeleteClickListener(RouteActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.routeEditorPanel.hideMenu();
        AlertDialogBuilder.instance.buildWithTwoButtons(v.getContext(), "", activity.getResources().getString(R.string.is_delete) + " " + AppData.getInstance().getEditedUserRoute().getName(), v.getContext().getString(R.string.answer_yes), v.getContext().getString(R.string.answer_no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The route is read from AppData again at confirm time, not captured when the
                // button was clicked.
                FavoritesHelper.removeFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                dialog.dismiss();
                RouteDeleteClickListener.this.activity.routeEditorPanel.clearRoute();
            }
        }, null, R.layout.alert_dialog_planning).show();
    }
}
