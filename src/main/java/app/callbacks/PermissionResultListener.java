/*
 * Permission callback for the map screen: granted and denied both call initViews with the saved
 * bundle, so the screen's views are set up whatever the user chose.
 */
package app.callbacks;

import android.os.Bundle;

import com.cyrotia.audioguide.data.permission.PermissionRequestListener;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;

public final class PermissionResultListener extends PermissionRequestListener {

    public final FastMapActivity activity;
    public final Bundle bundle;

    public PermissionResultListener(FastMapActivity activity, Bundle bundle) {
        this.activity = activity;
        this.bundle = bundle;
    }

    @Override
    public final void onPermissionsGranted() {
        activity.initViews(bundle);
    }

    @Override
    public final void onPermissionsDenied() {
        activity.initViews(bundle);
    }
}
