package callbacks;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

/**
 * Posted to the UI thread when loading the context values ended abnormally: the services screen
 * leaves its loading state.
 */
public final class ActivityFinishRunnable implements Runnable {
    public final HotelInfoServicesActivity activity;
    public final int kind;

    public ActivityFinishRunnable(HotelInfoServicesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        HotelInfoServicesActivity.hideSpinner(activity);
    }
}
