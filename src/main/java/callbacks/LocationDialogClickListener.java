package callbacks;

import android.content.DialogInterface;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.misc.RegionLocation;

/**
 * Button of the location dialogs of the services screen that goes on without changing the
 * location settings (kind 1): the visitor check runs with the last known location.
 */
public final class LocationDialogClickListener implements DialogInterface.OnClickListener {
    public final HotelInfoServicesActivity activity;
    public final RegionLocation region;
    public final int kind;

    public LocationDialogClickListener(HotelInfoServicesActivity activity, RegionLocation region, int kind) {
        this.activity = activity;
        this.region = region;
        this.kind = kind;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (kind == 1) {
            activity.checkVisitorLocation(region);
        }
    }
}
