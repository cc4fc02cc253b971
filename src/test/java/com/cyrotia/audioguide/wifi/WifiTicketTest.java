/*
 * Runs the Wi-Fi screen against the local BackendServer started in setUp. Each setUp registers a
 * phone account, stores its token and sets WifiService.user to a user carrying the account's id.
 * identifyBySms completes the SMS identification by capturing the code the server prints to
 * System.out. storedTicket reads the WiTicket rows that landed in the objwatch table. One test has
 * an identified user get a ticket while the screen switches to the tickets tab. The other has a
 * user who never identified get no ticket and no tab change.
 */
package com.cyrotia.audioguide.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.health.BackendCalls;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.WifiActivity;
import com.cyrotia.model.user.User;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.objects.ObjectDatabase;
import stubs.backend.BackendServer;
import wifi.WifiService;
import wifimodel.WiTicket;

/**
 * Wi-Fi tickets (jobs §L): an identified user asks for a ticket of a hotel network from the Wi-Fi
 * screen; the backend's ticket is stored and the screen turns to its tickets.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiTicketTest {

    /**
     * The registerPhone reply. Its "token" and "userId" fields feed the stored token and the user
     * id.
     */
    private JsonObject account;

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests();
        // The nanoTime suffix keeps the registration name of each test distinct, so no two tests
        // register the same phone.
        account = BackendCalls.registerPhone("wifi-test-" + System.nanoTime());
        HotelInfoPreferences.storeToken(account.get("token").getAsString());
        // The user is built from JSON with only the id set, and every other User field keeps its
        // default.
        WifiService.user = new Gson().fromJson("{\"id\":\"" + account.get("userId").getAsString() + "\"}", User.class);
    }

    /** The user identifies the phone number by SMS; the stand-in's SMS gateway writes the code to the console. */
    private void identifyBySms(String mobile) throws Exception {
        String token = account.get("token").getAsString();
        // The original console is kept so the finally block can restore it even if the post
        // throws.
        PrintStream console = System.out;
        ByteArrayOutputStream sms = new ByteArrayOutputStream();
        // Autoflush pushes each printed line into the buffer before it is read below.
        System.setOut(new PrintStream(sms, true, "UTF-8"));
        try {
            BackendCalls.post("/rest/user/identify_start", "{\"itype\":\"sms\",\"mobile\":\"" + mobile + "\"}", token);
        } finally {
            System.setOut(console);
        }
        // The number is quoted because its leading "+" is a regex quantifier. A printed line such
        // as "SMS to +385911234567: code 4821" gives group(1) = "4821".
        Matcher code = Pattern.compile("SMS to " + Pattern.quote(mobile) + ": code (\\d+)").matcher(sms.toString("UTF-8"));
        assertTrue("no SMS sent", code.find());
        BackendCalls.post("/rest/user/identify_confirm",
                "{\"itype\":\"sms\",\"mobile\":\"" + mobile + "\",\"code\":\"" + code.group(1) + "\"}", token);
    }

    /** The tickets stored on the phone: their JSON rows in the object database. */
    private static WiTicket storedTicket(String network) {
        // The type is bound as a query argument rather than placed in the SQL text.
        Cursor c = ObjectDatabase.instance.getReadableDatabase().rawQuery(
                "SELECT data FROM objwatch WHERE type = ?", new String[]{"WiTicket"});
        try {
            while (c.moveToNext()) {
                WiTicket t = new Gson().fromJson(c.getString(0), WiTicket.class);
                // The first row whose name equals the network wins. null is returned when no row
                // matches.
                if (network.equals(t.name)) {
                    return t;
                }
            }
        } finally {
            c.close();
        }
        return null;
    }

    @Test
    public void ticketRequestReturnsATicketTheScreenShows() throws Exception {
        identifyBySms("+385911234567");
        final WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();

        screen.requestTicket("Hotel-Guest", "provider-1", "contact-1");
        // The backend reply arrives asynchronously, so the loop runs until the screen has switched
        // tabs.
        BackendCalls.runUntil(() -> screen.currentTab == WifiActivity.WifiTab.TICKETS);

        assertEquals(WifiActivity.WifiTab.TICKETS, screen.currentTab);
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pnl_wi_tickets).getVisibility());
        WiTicket ticket = storedTicket("Hotel-Guest");
        assertNotNull("ticket not stored", ticket);
        // The code must be exactly eight digits, and the failure message shows the code actually
        // received.
        assertTrue(ticket.code, ticket.code.matches("\\d{8}"));
        assertEquals("provider-1", ticket.provider);
        assertEquals("contact-1", ticket.owner);
        assertNotNull(ticket.expires);
    }

    @Test
    public void userWithoutIdentificationGetsNoTicket() throws Exception {
        final WifiActivity screen = Robolectric.buildActivity(WifiActivity.class).setup().get();
        WifiActivity.WifiTab before = screen.currentTab;

        screen.requestTicket("Hotel-Guest-2", "provider-1", "contact-1");
        // There is no state change to wait for, so the backend gets a fixed run before the checks.
        BackendCalls.runFor(2000);

        // The tab must stay where the screen opened.
        assertEquals(before, screen.currentTab);
        assertNull(storedTicket("Hotel-Guest-2"));
    }
}
