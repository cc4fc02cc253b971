/*
 * Runs the contact tracing screen against the backend stub with phones registered through
 * BackendCalls, and switches phones by changing the stored token. One test records a Bluetooth
 * contact from A to B, lets A report and confirm an illness, then opens the screen as B and waits
 * for the check's result text. The other two check the no-report text and that cancelling leaves
 * nothing saved. All the simulated phones share AppPreferences and HotelInfoPreferences, so the
 * saved report key is cleared between them.
 */
package com.cyrotia.audioguide.health;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanResult;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoContactTracingActivity;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import app.settings.AppPreferences;
import bluetooth.BluetoothContactScanner;
import stubs.backend.BackendServer;

/**
 * Contact tracing (jobs §N): a phone records the phones it meets over Bluetooth; its owner reports an
 * illness from the contact tracing screen, and another user's contact check on the same screen finds
 * the report.
 */
@RunWith(RobolectricTestRunner.class)
public class ContactTracingTest {

    /**
     * B registers with this device id, and A's scan sees the same string as a Bluetooth address;
     * that match ties A's contact to B's account.
     */
    private static final String PHONE_B = "AA:BB:CC:DD:EE:02";

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests();
        // the screen's intro was seen, and nothing was reported from this phone yet
        AppPreferences.instance.prefs.edit()
                .putStringSet("intro_health_files_set", new HashSet<>(Collections.singleton(".hotels.HotelInfoContactTracingActivity")))
                .remove("contact_tracing")
                .commit();
        // The default adapter is enabled so that the scanner and the screen see Bluetooth on.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @Test
    public void reportedIllnessIsFoundByTheContactsCheck() throws Exception {
        JsonObject a = BackendCalls.registerPhone("AA:BB:CC:DD:EE:01");
        JsonObject b = BackendCalls.registerPhone(PHONE_B);

        // B's phone is near A's phone while A's phone scans
        ScanResult seen = new ScanResult(ShadowBluetoothDevice.newInstance(PHONE_B), null, -60, 0L);
        // The shadow scanner hands this result, at -60 dBm, to the scan that the start and stop
        // below run, which records one contact with B.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).addScanResult(seen);
        BluetoothContactScanner scanner = new BluetoothContactScanner();
        scanner.startScan();
        scanner.stopScan();

        // A reports an illness and confirms it
        HotelInfoPreferences.storeToken(a.get("token").getAsString());
        // The screen is built while A's token is stored, so its requests go out as A.
        ActivityController<HotelInfoContactTracingActivity> ca = Robolectric.buildActivity(HotelInfoContactTracingActivity.class).setup();
        final HotelInfoContactTracingActivity screenA = ca.get();
        // Reporting only opens the confirmation zone; nothing is sent until onConfirmClick.
        screenA.onReportIllness(screenA.findViewById(R.id.button_send_to_server_CV));
        assertEquals(View.VISIBLE, screenA.findViewById(R.id.confirmation_zone_LL).getVisibility());
        screenA.onConfirmClick(screenA.findViewById(R.id.confirm_button_TV));
        // The reference code zone appears once the server's reply has come back through the main
        // looper; runUntil waits up to 10 s of real time for it.
        BackendCalls.runUntil(() -> screenA.findViewById(R.id.reference_code_zone_LL).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, screenA.findViewById(R.id.reference_code_zone_LL).getVisibility());
        String saved = AppPreferences.instance.prefs.getString("contact_tracing", "");
        // The saved value is digits, a bar, then eight capital letters: for 12345|ABCDEFGH the
        // next check expects code_1 to show A.
        assertTrue(saved, saved.matches("\\d+\\|[A-Z]{8}"));
        assertEquals(saved.substring(saved.indexOf('|') + 1, saved.indexOf('|') + 2),
                ((TextView) screenA.findViewById(R.id.code_1)).getText().toString());
        // A's screen is torn down before B's opens in the same application.
        ca.pause().stop().destroy();

        // B opens the screen on B's phone: the check finds A's report
        AppPreferences.instance.prefs.edit().remove("contact_tracing").commit();
        // A's saved report was removed just above because both phones share these preferences;
        // this token makes B the caller.
        HotelInfoPreferences.storeToken(b.get("token").getAsString());
        final HotelInfoContactTracingActivity screenB = Robolectric.buildActivity(HotelInfoContactTracingActivity.class).setup().get();
        final TextView result = screenB.findViewById(R.id.incoming_notifications_TV);
        // The check runs when the screen opens, so waiting for any text is enough.
        BackendCalls.runUntil(() -> result.getText().length() > 0);
        // contact_trace_7 is the text for a found report, and it comes with the subscribe layout
        // shown.
        assertEquals(screenB.getString(R.string.contact_trace_7), result.getText().toString());
        assertEquals(View.VISIBLE, screenB.findViewById(R.id.subscribe_layout).getVisibility());
    }

    @Test
    public void checkWithoutAnyReportTellsNoIllness() throws Exception {
        JsonObject c = BackendCalls.registerPhone("AA:BB:CC:DD:EE:03");
        HotelInfoPreferences.storeToken(c.get("token").getAsString());
        final HotelInfoContactTracingActivity screen = Robolectric.buildActivity(HotelInfoContactTracingActivity.class).setup().get();
        final TextView result = screen.findViewById(R.id.incoming_notifications_TV);
        BackendCalls.runUntil(() -> result.getText().length() > 0);
        // This phone recorded no contact, so the text must be contact_trace_5.
        assertEquals(screen.getString(R.string.contact_trace_5), result.getText().toString());
    }

    @Test
    public void cancelBeforeConfirmSendsNothing() throws Exception {
        JsonObject d = BackendCalls.registerPhone("AA:BB:CC:DD:EE:04");
        HotelInfoPreferences.storeToken(d.get("token").getAsString());
        HotelInfoContactTracingActivity screen = Robolectric.buildActivity(HotelInfoContactTracingActivity.class).setup().get();
        screen.onReportIllness(screen.findViewById(R.id.button_send_to_server_CV));
        screen.onCancelClick(screen.findViewById(R.id.cancel_button_TV));
        // One second of looper time lets anything the cancel scheduled run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(View.GONE, screen.findViewById(R.id.confirmation_zone_LL).getVisibility());
        assertEquals(screen.getString(R.string.suspected_illness),
                ((TextView) screen.findViewById(R.id.button_send_to_server_TV)).getText().toString());
        // An empty value means no report was saved on the phone.
        assertEquals("", AppPreferences.instance.prefs.getString("contact_tracing", ""));
        assertEquals(View.GONE, screen.findViewById(R.id.reference_code_zone_LL).getVisibility());
    }
}
