/*
 * Adds a batch of markers to the fast map; run() may be called from any thread because the work is
 * reposted to the activity's UI thread.
 */
package app.callbacks;

import com.cyrotia.audioguide.data.map.Marker;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

import java.util.ArrayList;

public class FastMapMarkersRunnable implements Runnable{
    private final FastMapActivity activity;
    private final ArrayList markers;

    public FastMapMarkersRunnable(FastMapActivity activity, ArrayList markers) {
        this.activity = activity;
        this.markers = markers;
    }

    @Override
    public void run() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The raw list must hold only Marker objects, because each element is cast to
                // Marker in this loop.
                for (Marker marker : (ArrayList<Marker>) markers) {
                    activity.mapView.addMarker(marker);
                }
                activity.showTransportOverlays();
                activity.mapView.invalidate();
            }
        });
    }
}
