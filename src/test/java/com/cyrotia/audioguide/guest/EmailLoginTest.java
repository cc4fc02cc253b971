/*
 * Registers a fresh e-mail account on the backend stub before each test, then presses the login
 * screen's button with that address and either the right or a wrong password.
 * BackendCalls.runUntil advances the main looper until a token is stored or the screen can submit
 * again, and the asserts then read HotelInfoPreferences. setUp resets the stored credentials and
 * the login screen's static fields, because both outlive a single activity.
 */
package com.cyrotia.audioguide.guest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.health.BackendCalls;
import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoLoginActivity;
import com.google.gson.JsonObject;

import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.backend.BackendServer;

/**
 * Account (jobs, hotel guest area II): a guest who registered with an e-mail address signs in on the login
 * screen; the app keeps the token and user id that the backend hands out for that account.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    private String email;
    private JsonObject account;

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests();
        // Eight characters of a random UUID give each run a new address, so registering on a
        // backend that keeps earlier accounts does not collide.
        email = "guest-" + UUID.randomUUID().toString().substring(0, 8) + "@example.org";
        // the account exists on the backend (registered earlier, from another phone)
        account = BackendCalls.post("/rest/auth/delayedRegister",
                "{\"email\":\"" + email + "\",\"password\":\"harbour-7\",\"firstName\":\"Ann\"}", null);
        // Empty strings, because the first test detects a login by getToken() turning non-empty.
        HotelInfoPreferences.storeToken("");
        HotelInfoPreferences.storeUserId("");
        // These fields are static, so values left by another test would reach this screen; they
        // are reset to the login settings.
        HotelInfoLoginActivity.registerMode = false;
        HotelInfoLoginActivity.socialToken = null;
    }

    @Test
    public void emailLoginStoresTheAccountsToken() throws Exception {
        final HotelInfoLoginActivity screen = Robolectric.buildActivity(HotelInfoLoginActivity.class).setup().get();
        screen.emailField.setText(email);
        screen.passwordField.setText("harbour-7");

        screen.onLoginPressed(screen.loginButtonCard);
        BackendCalls.runUntil(() -> !HotelInfoPreferences.getToken().isEmpty());

        assertFalse(HotelInfoPreferences.getToken().isEmpty());
        // The stored user id must be the one the backend returned when setUp registered the
        // account.
        assertEquals(account.get("userId").getAsString(), HotelInfoPreferences.getUserId());
        assertEquals(email, HotelInfoPreferences.getLogin());
        assertEquals("Ann", HotelInfoPreferences.getFirstName());
    }

    @Test
    public void wrongPasswordStoresNoToken() throws Exception {
        final HotelInfoLoginActivity screen = Robolectric.buildActivity(HotelInfoLoginActivity.class).setup().get();
        screen.emailField.setText(email);
        screen.passwordField.setText("not-the-password");

        screen.onLoginPressed(screen.loginButtonCard);
        // A refused login stores no token, so this wait ends when canSubmit is true again.
        BackendCalls.runUntil(() -> screen.canSubmit);

        assertTrue(screen.canSubmit);
        assertTrue(HotelInfoPreferences.getToken().isEmpty());
        assertTrue(HotelInfoPreferences.getUserId().isEmpty());
        assertFalse(screen.isFinishing());
    }
}
