package stubs.ble;

import android.content.Context;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Stand-in for the Bluetooth LE radio, not part of the app: Robolectric has no radio and no shadow
 * for AltBeacon's scan jobs. Where the library's scan job would hand a ranging result to the range
 * notifiers registered on the BeaconManager, {@link #sees} hands them the beacons this "radio"
 * sees; the app's own code (BeaconSearchService.didRangeBeaconsInRegion) does the rest.
 */
public final class BeaconRadio {

    private BeaconRadio() {
    }

    /** A beacon with up to three identifiers (null: missing) seen at the given distance in metres. */
    public static Beacon beacon(String id1, String id2, String id3, double distance) {
        return new SeenBeacon(id1, id2, id3, distance);
    }

    /**
     * One ranging result: every range notifier of the application's BeaconManager gets the beacons
     * in the region, as the scan job delivers them. Returns how many notifiers were called.
     */
    public static int sees(Context context, Region region, Beacon... beacons) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(context.getApplicationContext());
        Collection<Beacon> seen = new ArrayList<>(Arrays.asList(beacons));
        int called = 0;
        for (RangeNotifier notifier : new ArrayList<>(manager.getRangingNotifiers())) {
            notifier.didRangeBeaconsInRegion(seen, region);
            called++;
        }
        return called;
    }

    /** A beacon as a scan reports it; the distance is the one the radio measured. */
    static final class SeenBeacon extends Beacon {
        SeenBeacon(String id1, String id2, String id3, double distance) {
            List<Identifier> ids = new ArrayList<>();
            for (String id : new String[]{id1, id2, id3}) {
                if (id == null) break;
                ids.add(Identifier.parse(id));
            }
            mIdentifiers = ids;
            mDistance = distance;
        }
    }
}
