package com.cyrotia.audioguide.beacons;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.json.AppDataContainer;
import com.cyrotia.audioguide.json.NodeDocWrapper;
import com.cyrotia.audioguide.services.BeaconSearchService;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoBeaconItemsGridActivity;
import com.cyrotia.mtg.model.json.NodeDoc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.settings.AppPreferences;
import beacon.BeaconServiceController;
import beacon.BeaconTimerTask;
import stubs.ble.BeaconRadio;

/**
 * Beacons (jobs §M): the beacon search service ranges the beacons around; beacons that come within
 * 2 m open the grid of the items linked to them, and the grid follows the beacons that come and go.
 * Bluetooth LE is a device: {@link BeaconRadio} hands the ranging callback what it "sees".
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconItemsTest {

    private static final String UUID = "2f234454-cf6d-4a0f-adf2-f4911ba9ffa6";
    /** BeaconSearchService's key of a beacon: its three identifiers joined by "_" */
    private static final String DESK = UUID + "_1_1";
    private static final String BAR = UUID + "_1_2";
    private static final String POOL = UUID + "_1_3";

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // static state of an earlier test (Robolectric keeps static fields between tests)
        BeaconServiceController.listeners.clear();
        BeaconServiceController.beaconNames = new ArrayList<>();
        BeaconServiceController.metadata.clear();
        BeaconSearchService.missingCountdowns.clear();
        BeaconSearchService.sedatedItemTimes.clear();
        HotelInfoBeaconItemsGridActivity.itemsById.clear();
        BeaconManager.getInstanceForApplication(app).removeAllRangeNotifiers();
        AppData data = AppData.getInstance();
        data.setPreviousBeaconIds(new HashSet<>());
        data.setBeaconsGridActivityRunning(false);
        data.setBeaconsChildActive(false);
        data.setSingleBeaconActivityRunning(false);

        // the hotel's content links items to beacons
        AppDataContainer content = new AppDataContainer();
        content.beaconItems.put(DESK, new ArrayList<>(Arrays.asList("reception")));
        content.beaconItems.put(BAR, new ArrayList<>(Arrays.asList("drinks", "snacks")));
        content.beaconItems.put(POOL, new ArrayList<>(Arrays.asList("pool")));
        data.setContainer(content);
        for (String id : Arrays.asList("reception", "drinks", "snacks", "pool")) {
            NodeDoc doc = new NodeDoc();
            doc.name = id;
            NodeDocWrapper item = new NodeDocWrapper(doc);
            item.setId(id);
            HotelInfoBeaconItemsGridActivity.itemsById.put(id, item);
        }
        // beacons pop up as a window (what BeaconSwitchView sets when the user turns them on)
        AppPreferences.instance.setString("beacon_notification_type", "window");
        Robolectric.buildService(BeaconSearchService.class).create().startCommand(0, 1);
    }

    private static Beacon at(String minor, double metres) {
        return BeaconRadio.beacon(UUID, "1", minor, metres);
    }

    private void sees(Beacon... beacons) {
        BeaconRadio.sees(app, BeaconSearchService.allBeaconsRegion, beacons);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static ArrayList<String> shownIds(HotelInfoBeaconItemsGridActivity grid) {
        ArrayList<String> ids = new ArrayList<>();
        for (int i = 0; i < grid.displayedItems.size(); i++) {
            ids.add(grid.displayedItems.get(i).getId());
        }
        return ids;
    }

    @Test
    public void twoBeaconsInRangeOpenTheGridAndANewOneJoinsIt() {
        sees(at("1", 1.0), at("2", 1.5));

        Intent opened = shadowOf(app).getNextStartedActivity();
        assertNotNull("nothing opened", opened);
        assertEquals(HotelInfoBeaconItemsGridActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(new HashSet<>(Arrays.asList(DESK, BAR)), new HashSet<>(BeaconServiceController.beaconNames));

        HotelInfoBeaconItemsGridActivity grid = Robolectric.buildActivity(HotelInfoBeaconItemsGridActivity.class, opened).setup().get();
        assertEquals(new HashSet<>(Arrays.asList("reception", "drinks", "snacks")), new HashSet<>(shownIds(grid)));
        assertEquals(3, grid.gridAdapter.getItemCount());

        // the guest walks to the pool: its beacon joins, no new window; the service's periodic
        // refresh (every 10 s) shows its item on top
        sees(at("1", 1.0), at("2", 1.5), at("3", 0.5));
        assertNull(shadowOf(app).getNextStartedActivity());
        new BeaconTimerTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("pool", shownIds(grid).get(0));
        assertEquals(4, grid.displayedItems.size());
    }

    @Test
    public void beaconFartherThanTwoMetresOpensNothing() {
        sees(at("1", 3.5));

        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(BeaconServiceController.beaconNames.isEmpty());
        // its distance is still cached for the grid
        assertEquals(3.5, (Double) BeaconServiceController.metadata.get(DESK), 0.0001);
    }

    @Test
    public void lostBeaconStaysForThirtyResultsThenLeavesTheGrid() {
        sees(at("1", 1.0), at("2", 1.0));
        HotelInfoBeaconItemsGridActivity grid = Robolectric.buildActivity(HotelInfoBeaconItemsGridActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // the bar's beacon is gone: it is still listed while it counts down
        for (int i = 0; i < 30; i++) {
            sees(at("1", 1.0));
            assertTrue("dropped too early at result " + i, BeaconServiceController.beaconNames.contains(BAR));
        }
        sees(at("1", 1.0));
        assertFalse(BeaconServiceController.beaconNames.contains(BAR));
        new BeaconTimerTask().run();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("reception"), shownIds(grid));
    }

    @Test
    public void singleBeaconWithOneItemIsNotAGrid() {
        sees(at("3", 1.0));

        // one beacon with one item opens that item directly (BeaconActivity), never the grid; the
        // item is in no local database here, so nothing opens
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(AppData.getInstance().isBeaconsGridActivityRunning());
    }
}
