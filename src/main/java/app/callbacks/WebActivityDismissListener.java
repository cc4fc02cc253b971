/*
 * Dismiss listener that, when a dialog closes, exits the web activity without confirmation and
 * quits the handler thread it was given. Both steps run on the UI thread.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.HandlerThread;

import com.cyrotia.audioguide.ui.activities.WebActivity2;

public final class WebActivityDismissListener implements DialogInterface.OnDismissListener {
    public final WebActivity2 activity;
    public final HandlerThread thread;

    public WebActivityDismissListener(WebActivity2 activity, HandlerThread thread) {
        this.activity = activity;
        this.thread = thread;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only the posting is guarded here. An exception thrown later inside the posted runnable
        // is not caught by this block.
        try {
            this.activity.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    WebActivityDismissListener.this.activity.exitWithoutConfirm();
                    WebActivityDismissListener.this.thread.quit();
                }
            });
        } catch (Exception ex) {
            logging.Logger2.error("WebActivity2", "Exception!!!", ex);
        }
    }
}
