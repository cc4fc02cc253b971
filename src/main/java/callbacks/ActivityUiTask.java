package callbacks;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

import app.tasks.UiTaskRunnable;

/**
 * Posted to the UI thread after new alter modes were applied: the services list is redrawn, or
 * marked for a redraw while it is not built yet.
 */
public final class ActivityUiTask implements Runnable {
    public final HotelInfoServicesActivity activity;
    public final int kind;

    public ActivityUiTask(HotelInfoServicesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        new UiTaskRunnable(activity, 10).run();
    }
}
