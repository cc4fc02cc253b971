package permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

/**
 * Runtime permission requests that work on every API level.
 */
public final class PermissionHelper {
    public static void requestPermissionsCompat(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
