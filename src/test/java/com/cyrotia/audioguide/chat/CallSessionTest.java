/*
 * Drives ChatSessionActivity against the backend stub and checks the results through OpenVidu's
 * REST session listing. setUp starts the stub, registers a phone and stores the returned token
 * before any screen opens. open builds a screen and polls connections until its session reaches
 * the expected count. connections in turn asks session for the listed session. The test opens the
 * caller's screen first, because the callee's intent needs the sessionId it produced.
 */
package com.cyrotia.audioguide.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.Base64;

import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.health.BackendCalls;
import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.backend.BackendServer;

/**
 * Calls (jobs §K): the caller's call screen opens an OpenVidu session and gets a connection token;
 * the called user's screen, opened with the same session id, joins that session (the session
 * exists already) with a connection of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class CallSessionTest {

    @Before
    public void setUp() throws Exception {
        // Returns the stub's base URL, which session() also obtains by calling it again.
        BackendServer.startForTests();
        JsonObject phone = BackendCalls.registerPhone("AA:BB:CC:00:01:01");
        HotelInfoPreferences.storeToken(phone.get("token").getAsString());
    }

    /** Opens the call screen and lets it run until the session has the given number of connections. */
    private static ChatSessionActivity open(Intent intent, int connections) throws Exception {
        // setup() returns once the activity is resumed; the session and its connection appear
        // later, hence the polling below.
        final ChatSessionActivity screen = Robolectric.buildActivity(ChatSessionActivity.class, intent).setup().get();
        BackendCalls.runUntil(() -> connections(screen.sessionId) == connections);
        return screen;
    }

    private static int connections(String sessionId) throws Exception {
        JsonObject s = session(sessionId);
        // A session not listed yet counts as 0 connections, so polling can start before the
        // session exists.
        return s == null ? 0 : s.getAsJsonObject("connections").get("numberOfElements").getAsInt();
    }

    /** The session with the id as OpenVidu's REST API lists it. */
    private static JsonObject session(String id) throws Exception {
        // A new connection is opened on every poll.
        HttpURLConnection c = (HttpURLConnection) new URL(BackendServer.startForTests() + "/openvidu/api/sessions").openConnection();
        // Basic auth is Base64 of "user:secret"; NO_WRAP keeps the encoded value on one line, as a
        // header value must be.
        c.setRequestProperty("Authorization", "Basic " + Base64.encodeToString(
                ("OPENVIDUAPP:" + ChatSessionActivity.OPENVIDU_SECRET).getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        // Any status other than 200 fails the test at once instead of parsing an error body.
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            // The listing's "content" array holds the sessions and is searched linearly by id.
            JsonArray content = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8))
                    .getAsJsonObject().getAsJsonArray("content");
            for (int i = 0; i < content.size(); i++) {
                if (id.equals(content.get(i).getAsJsonObject().get("id").getAsString())) {
                    return content.get(i).getAsJsonObject();
                }
            }
        }
        // No session with this id is listed.
        return null;
    }

    @Test
    public void calledUserJoinsTheCallersSession() throws Exception {
        // No sessionId extra, so this screen must start the call: outgoing is asserted true.
        Intent call = new Intent(RuntimeEnvironment.getApplication(), ChatSessionActivity.class);
        call.putExtra("userId", "caller");
        call.putExtra("chatUserId", "callee");
        call.putExtra("isOnlyAudio", true);
        // Waits until the caller's own connection is counted: one.
        ChatSessionActivity caller = open(call, 1);
        assertTrue(caller.outgoing);
        assertEquals("the caller's screen made the session and took a connection", 1, connections(caller.sessionId));

        Intent answer = new Intent(RuntimeEnvironment.getApplication(), ChatSessionActivity.class);
        answer.putExtra("userId", "callee");
        // Passing the caller's sessionId makes this screen join that session rather than create
        // one.
        answer.putExtra("sessionId", caller.sessionId);
        // The count rises to 2 only when the callee adds its own connection to the same session.
        ChatSessionActivity callee = open(answer, 2);
        assertFalse(callee.outgoing);
        assertEquals(caller.sessionId, callee.sessionId);
        assertEquals("the called user joined the same session", 2, connections(caller.sessionId));
    }
}
