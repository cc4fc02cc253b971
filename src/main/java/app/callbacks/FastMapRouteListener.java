/*
 * Receives the routing engine's callbacks for the map activity. When a path arrives, it closes any
 * wait dialog and removes from the map the transport paths and markers held in the shared AppData,
 * then empties those lists. It then either reports that no route was found or draws the new route
 * and shows its distance. When data loading finishes, it refreshes the route and transport
 * buttons.
 */
package app.callbacks;

import android.app.Dialog;
import android.graphics.Paint;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.graphhopper.GraphHoperEventListener;
import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.mtg.model.mobile.LatLng;

import java.util.ArrayList;
import java.util.Iterator;

import app.imageloader.BitmapDecoder;
import app.ui.support.RoutePath;

public final class FastMapRouteListener implements GraphHoperEventListener {
    public final FastMapActivity activity;

    public FastMapRouteListener(FastMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPathCalculated(ArrayList<LatLng> points, double distance, long elapsed) {
        FastMapActivity fastMapActivity = this.activity;
        Dialog waitDialog = fastMapActivity.waitDialog;
        // A null field means no wait dialog is showing. The field is cleared after dismissing, so
        // a later result does not dismiss the same dialog again.
        if (waitDialog != null) {
            waitDialog.dismiss();
            fastMapActivity.waitDialog = null;
        }
        Iterator iterator = AppData.getInstance().getTransportPaths().iterator();

        while(iterator.hasNext()) {
            RoutePath path = (RoutePath)iterator.next();
            fastMapActivity.mapView.removePath(path);
        }

        // The list is emptied only after every path in it has been removed from the map, which
        // keeps the map and the shared list in step.
        AppData.getInstance().getTransportPaths().clear();
        iterator = AppData.getInstance().getTransportMarkers().iterator();

        while(iterator.hasNext()) {
            Marker marker = (Marker)iterator.next();
            fastMapActivity.mapView.removeMarker(marker);
        }

        AppData.getInstance().getTransportMarkers().clear();
        // A null point list means no route was found. The transport paths and markers have already
        // been removed, so the map is left without them and only a 3-second notice is shown.
        if (points == null) {
            fastMapActivity.showDialogWithTimeout(3000L, fastMapActivity.getString(R.string.could_not_find_route));
        } else {
            RoutePath path = new RoutePath();
            path.points = points;
            Paint p = new Paint();
            p.setColor(fastMapActivity.getResources().getColor(R.color.color_violet));
            p.setAntiAlias(true);
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(10.0F);
            path.paint = p;
            // The route is stored in AppData before it is added to the map, so code reading the
            // calculated route gets the one being drawn.
            AppData.getInstance().setCalculatedRoutePath(path);
            fastMapActivity.mapView.addPath(path);
            fastMapActivity.mapView.invalidate();
            // The success message stays 5 seconds, against 3 for the failure notice, and the
            // distance text comes from BitmapDecoder.formatDistance.
            fastMapActivity.showDialogWithTimeout(5000L, fastMapActivity.getString(R.string.route_distance) + " " + BitmapDecoder.formatDistance(distance));
        }
    }

    @Override
    public void onDataLoadingFinished() {
        FastMapActivity fastMapActivity = this.activity;
        fastMapActivity.updateCalcRouteButton();
        fastMapActivity.updateTransportButton();
    }
}
