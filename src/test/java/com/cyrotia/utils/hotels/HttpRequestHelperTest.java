package com.cyrotia.utils.hotels;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolder;
import com.cyrotia.audioguide.data.hotels.TokenHolderDelayed;
import com.cyrotia.mtg.model.hotel.AuthForm;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.backend.BackendServer;

/**
 * The app's HTTP client against the backend stand-in, with the URLs and classes the login screen and
 * the contact tracing screen use.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // the app's own Application class is not part of these jobs
public class HttpRequestHelperTest {

    private static final String AUTH = "https://service.example/rest/auth";

    @Before
    public void setUp() throws Exception {
        BackendServer.startForTests();
        HttpRequestHelper.setToken(null);
    }

    @After
    public void tearDown() {
        HttpRequestHelper.setToken(null);
    }

    private static String anonymousToken() {
        ResponseHolder<TokenHolder> anon = HttpRequestHelper.sendHttpRequest(AUTH + "/registerAnonym",
                "{\"deviceId\":\"" + UUID.randomUUID() + "\"}", TokenHolder.class);
        assertNull(anon.getResponseCode());
        return anon.getResponse().getToken();
    }

    /** An anonymous phone registers an e-mail account (as the login screen does), then logs in with it. */
    @Test
    public void registrationThenLoginGiveTheSameAccount() {
        HttpRequestHelper.setToken(anonymousToken());
        String email = UUID.randomUUID() + "@mail.example";
        ResponseHolder<TokenHolderDelayed> reg = HttpRequestHelper.sendHttpRequest(AUTH + "/delayedRegister",
                new AuthForm(email, "pw1", "Ann", "Lee"), TokenHolderDelayed.class);
        assertNull(reg.getResponseCode());
        assertEquals(email, reg.getResponse().getEmail());
        assertEquals("Ann", reg.getResponse().getFirstName());

        HttpRequestHelper.setToken(anonymousToken());
        ResponseHolder<TokenHolderDelayed> login = HttpRequestHelper.sendHttpRequest(AUTH + "/delayedLogin",
                new AuthForm(email, "pw1"), TokenHolderDelayed.class);
        assertNull(login.getResponseCode());
        assertEquals(reg.getResponse().getUserId(), login.getResponse().getUserId());
        assertNotNull(login.getResponse().getToken());
    }

    /** A refused login gives no object and the status as the holder's code, which the screen shows. */
    @Test
    public void wrongPasswordGives401() {
        String email = UUID.randomUUID() + "@mail.example";
        HttpRequestHelper.sendHttpRequest(AUTH + "/delayedRegister", new AuthForm(email, "right"), TokenHolderDelayed.class);
        ResponseHolder<TokenHolderDelayed> login = HttpRequestHelper.sendHttpRequest(AUTH + "/delayedLogin",
                new AuthForm(email, "wrong"), TokenHolderDelayed.class);
        assertNull(login.getResponse());
        assertEquals("401", login.getResponseCode());
    }

    /**
     * The contact POST with the reply ignored: success is a holder with neither response nor code (what
     * the contact tracing screen checks); without a token the server refuses it and the code tells so.
     */
    @Test
    public void contactPostSucceedsOnlyWithToken() {
        String body = "{\"confirmCode\":\"c1\",\"userKeys\":[{\"k1\":\"AA:BB\"}]}";
        String url = "https://travel-portal.example/rest/health/saveNearUserKeys";
        ResponseHolder<ResponseData> refused = HttpRequestHelper.sendHttpRequestForContact(url, body, ResponseData.class, true);
        assertNull(refused.getResponse());
        assertEquals("401", refused.getResponseCode());

        HttpRequestHelper.setToken(anonymousToken());
        ResponseHolder<ResponseData> sent = HttpRequestHelper.sendHttpRequestForContact(url, body, ResponseData.class, true);
        assertNull(sent.getResponse());
        assertNull(sent.getResponseCode());
    }
}
