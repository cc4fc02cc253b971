/*
 * Dialog button listener that rebuilds the map activity's views from the Bundle captured at
 * construction, whichever button is pressed.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Bundle;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class FastMapRestoreClickListener implements DialogInterface.OnClickListener {
    public final FastMapActivity activity;
    public final Bundle savedState;

    public FastMapRestoreClickListener(FastMapActivity activity, Bundle savedState) {
        this.activity = activity;
        this.savedState = savedState;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.initViews(savedState);
    }
}
