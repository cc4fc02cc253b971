/*
 * Click handler for deleting the route being edited on the map screen. It hides the editor menu,
 * then asks for confirmation in a yes/no dialog whose message joins the delete prompt with the
 * edited route's name.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.view.View;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.favorites.FavoritesHelper;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import app.dialog.AlertDialogBuilder;

public final class DeleteRouteClickListener implements View.OnClickListener {

    public final FastMapActivity activity;

    public DeleteRouteClickListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.routeEditorPanel.hideMenu();
        // Only the yes button has a listener: it removes the edited route from favourites,
        // dismisses the dialog and clears the editor's route. The no button gets null.
        AlertDialogBuilder.instance.buildWithTwoButtons(v.getContext(), "", activity.getResources().getString(R.string.is_delete) + " " + AppData.getInstance().getEditedUserRoute().getName(), v.getContext().getString(R.string.answer_yes), v.getContext().getString(R.string.answer_no), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                FavoritesHelper.removeFavoriteRoute(AppData.getInstance().getEditedUserRoute());
                dialog.dismiss();
                activity.routeEditorPanel.clearRoute();
            }
        }, null, R.layout.alert_dialog_planning).show();
    }
}
