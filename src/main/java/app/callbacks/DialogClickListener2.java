/*
 * Dialog button handler whose action is fixed by kind: 0 asks FastMapActivity for the location
 * permissions, carrying the stored Bundle into a PermissionResultListener, and any other value
 * makes HotelInfoServicesActivity check the visitor's location against the supplied
 * RegionLocation. The index of the pressed button is ignored.
 */
package app.callbacks;

import android.content.DialogInterface;
import android.os.Bundle;

import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.FastMapActivity;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoServicesActivity;
import com.cyrotia.mtg.model.misc.RegionLocation;

import java.util.Objects;

public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final AGActionBarActivity activity;
    /**
     * Bundle for kind 0, RegionLocation otherwise; the casts in onClick throw if this does not
     * match kind.
     */
    public final Object data;

    public DialogClickListener2(AGActionBarActivity aGActionBarActivity, Object obj, int i) {
        this.kind = i;
        this.activity = aGActionBarActivity;
        this.data = obj;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                FastMapActivity fastMapActivity = (FastMapActivity) this.activity;
                Bundle bundle = (Bundle) this.data;
                Objects.requireNonNull(fastMapActivity);
                // The Bundle rides along into the permission callback, so it is still available
                // once the permission answer arrives.
                fastMapActivity.requestPermissions2(AGActionBarActivity.LOCATION_PERMISSIONS, new PermissionResultListener(fastMapActivity, bundle));
                return;
            default:
                HotelInfoServicesActivity hotelInfoServicesActivity = (HotelInfoServicesActivity) this.activity;
                RegionLocation regionLocation = (RegionLocation) this.data;
                HotelInfoServicesActivity.LocationState locationState = HotelInfoServicesActivity.locationState;
                hotelInfoServicesActivity.checkVisitorLocation(regionLocation);
                return;
        }
    }
}
