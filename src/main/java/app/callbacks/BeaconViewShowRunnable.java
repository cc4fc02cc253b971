/*
 * Shows the activity's beacon strip when run: it looks up the view by id, caches it in the
 * activity's beaconLayout field and makes it visible; if no such view exists, the field becomes
 * null and nothing is shown.
 */
package app.callbacks;

import android.view.View;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

public class BeaconViewShowRunnable implements Runnable {
    private final AGActionBarActivity activity;

    public BeaconViewShowRunnable(AGActionBarActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.beaconLayout = activity.findViewById(R.id.beaconLL);
        if (activity.beaconLayout != null)
            activity.beaconLayout.setVisibility(View.VISIBLE);
    }
}
