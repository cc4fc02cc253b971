/*
 * Shows a long toast from any thread by posting it to the activity's UI thread.
 */
package messages;

import android.app.Activity;
import android.widget.Toast;

/**
 * Short messages to the user.
 */
public class MessageHelper {

    public static void showToast(Activity activity, String text) {
        activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_LONG).show());
    }
}
