package logging;

import app.util.ViewUtils;

/**
 * Gives the shared logger; its messages go to android.util.Log under the tag "Twitter" from INFO
 * upwards.
 */
public final class Logs {

    public static ViewUtils getLogger() {
        return ViewUtils.INSTANCE;
    }
}
