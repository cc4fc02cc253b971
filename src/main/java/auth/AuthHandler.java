package auth;

import android.app.Activity;

/**
 * A sign-in flow that can be started from an activity.
 */
public interface AuthHandler {
    boolean canAuthorize(Activity activity);
}
