/*
 * Repeating task that polls for a pair of partner identifiers on a handler thread and saves them
 * in preferences as the two values joined by "@@". It reschedules itself every 30 seconds through
 * the activity's handler. It quits the thread once the pair is found, after 25 failed polls, or on
 * any throwable.
 */
package app.callbacks;

import android.os.HandlerThread;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.ui.activities.WebActivity2;

import app.settings.AppPreferences;
import app.state.AppState;

public final class HidCidPollingTask implements Runnable {
    public final WebActivity2 activity;
    public final HandlerThread thread;
    /**
     * Counts failed polls. It is set straight to 25 on success, so the same limit check ends the
     * polling.
     */
    public int attempts;

    public HidCidPollingTask(WebActivity2 activity, HandlerThread thread) {
        this.activity = activity;
        this.thread = thread;
        this.attempts = 0;
    }

    @Override
    public void run() {
        // If this thread's name does not contain the name stored in AppData, the thread is quit
        // without polling.
        if (!this.thread.getName().contains(AppData.getInstance().getLastThreadName_3())) {
            this.thread.quit();
            return;
        }
        try {
            String[] hidCid = null;
            // With no usable connection, no load is attempted and the poll counts as a failure.
            if (AppState.isConnectionUsable()) {
                hidCid = WebActivity2.loadDownloadPartners();
            }
            if (hidCid != null) {
                this.attempts = 25;
                AppPreferences.instance.setString("hidAndCid", hidCid[0] + "@@" + hidCid[1]);
            } else {
                this.attempts++;
            }
            if (this.attempts < 25) {
                this.activity.partnersHandler.postDelayed(this, 30000L);
            } else {
                this.thread.quit();
            }
        } catch (Exception ex) {
            // On any exception or error, the saved pair is set to null, the problem is logged, and
            // polling stops.
            AppPreferences.instance.setString("hidAndCid", null);
            logging.Logger2.error("WebActivity2", "Exception!!!", ex);
            this.thread.quit();
        } catch (Error err) {
            AppPreferences.instance.setString("hidAndCid", null);
            logging.Logger2.error("WebActivity2", "Exception!!!", err);
            this.thread.quit();
        }
    }
}
