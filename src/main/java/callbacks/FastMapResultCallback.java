package callbacks;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.cyrotia.audioguide.ui.activities.FastMapActivity;

/**
 * Result of a screen the map opened. Kind 1 is the system location settings screen: back from it,
 * the map sets up its views with the bundle it kept, as after the dialog's cancel button.
 */
public final class FastMapResultCallback implements ActivityResultCallback<ActivityResult> {
    public final FastMapActivity activity;
    public final int kind;

    public FastMapResultCallback(FastMapActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        if (kind == 1) {
            activity.initViews(activity.savedBundle);
        }
    }
}
