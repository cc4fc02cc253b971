package callbacks;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;

/**
 * Posted to the UI thread when the context values could not be loaded: the services screen leaves
 * its loading state and shows the no-network row.
 */
public final class ActivityErrorRunnable implements Runnable {
    public final HotelInfoServicesActivity activity;
    public final int kind;

    public ActivityErrorRunnable(HotelInfoServicesActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        HotelInfoServicesActivity.hideSpinner(activity);
        HotelInfoServicesActivity.insertNoNetworkItem(activity);
    }
}
