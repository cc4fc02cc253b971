package com.cyrotia.audioguide.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.data.sqllite.ChatDBHelper;
import com.cyrotia.audioguide.health.BackendCalls;
import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoom;
import com.cyrotia.audioguide.ui.activities.chat.ChatSyncHelper;
import com.cyrotia.audioguide.ui.activities.chat.ChatUserInfo;
import com.google.gson.JsonObject;
import com.stfalcon.chatkit.sample.common.data.model.Message;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.settings.AppPreferences;
import stubs.backend.BackendServer;

/**
 * Chat sync against the backend stand-in (jobs §J): a text typed in a room leaves the phone sealed
 * to the room's public key, and the next fetch of the room's messages opens it to the same text.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatRoundTripTest {

    @Before
    public void setUp() throws Exception {
        // ChatDB keeps its helper in a static and its file under a path fixed at class load: each
        // test starts with a new, empty chat database
        Field f = ChatDB.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        SQLiteDatabase.deleteDatabase(new File(ChatDBHelper.DATABASE_FULL_NAME));
        AGApplication.lazySodium = null;
        ChatSyncHelper.seenMessageIds.clear();
        BackendServer.startForTests();
    }

    /** The own chat user of a new account, made by the first fetch; its room with the sealing keys. */
    private ChatRoom ownRoom(String deviceId) throws Exception {
        JsonObject phone = BackendCalls.registerPhone(deviceId);
        HotelInfoPreferences.storeToken(phone.get("token").getAsString());
        AppPreferences.instance.setChatLastDateGetMessages(0);
        new ChatSyncHelper.GetMessagesTask().call();
        ChatUserInfo me = ChatDB.getInstance().getChatUserById(null);
        assertNotNull("the first fetch makes the own chat user", me);
        assertNotNull("and its key pair", AppPreferences.instance.getChatPrivateKey());

        // the partner whose guests may chat
        ChatHotel hotel = new ChatHotel();
        hotel.id = "hotel-1";
        hotel.name = "Hotel";
        hotel.allowed = "true";
        ChatDB.getInstance().insertOrUpdateChatHotel(hotel);

        String[] keys = ChatHistoryActivity.generateKeyPair();
        ChatRoom room = new ChatRoom();
        room.id = "room_" + deviceId.replace(":", "");
        room.name = "";
        room.isDeleted = "false";
        room.createdAt = System.currentTimeMillis();
        room.ownerId = me.id;
        room.hotelId = "hotel-1";
        room.isBanned = "false";
        room.publicKey = keys[0];
        HashSet<String> members = new HashSet<>();
        members.add(me.id);
        assertTrue(ChatDB.getInstance().insertChatRoomByMyOwn(room, members, keys[1]) > 0);
        Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");
        cipherKeys.put(room.id, keys[1]);
        AppPreferences.instance.putJsonMap(cipherKeys, "cipherKeys");
        return room;
    }

    private ChatMessage typed(ChatRoom room, String id, String text, long createdAt) {
        ChatMessage m = new ChatMessage();
        m.id = id;
        m.roomId = room.id;
        m.senderId = room.ownerId;
        m.uri = text;
        m.type = "TEXT";
        m.createdAt = createdAt;
        m.updatedAt = createdAt;
        m.hotelId = room.hotelId;
        m.blocked = "false";
        m.deleted = "false";
        ChatDB.getInstance().insertMessageOrThrow(m);
        return m;
    }

    @Test
    public void typedTextReachesTheServerSealedAndComesBackOpened() throws Exception {
        ChatRoom room = ownRoom("AA:BB:CC:00:00:01");
        String text = "Towels to room 12, please – merci!";
        typed(room, "msg-1", text, System.currentTimeMillis());

        ChatSyncHelper.SendMessagesTask send = new ChatSyncHelper.SendMessagesTask(null);
        assertFalse("the text leaves the phone sealed", send.requestJson.contains(text));
        assertTrue(send.call());
        assertTrue(ChatDB.getInstance().getChatEntriesNotSent(false).isEmpty());

        // what the server stored opens with the room's secret key to the typed text
        JsonObject stored = BackendCalls.post("/rest/chat/getMessages", "{\"from\":0}",
                HotelInfoPreferences.getToken());
        String sealed = stored.getAsJsonArray("messages").get(0).getAsJsonObject().get("content").getAsString();
        byte[] c = Base64.decode(sealed, Base64.NO_WRAP);
        byte[] opened = new byte[c.length - 48];
        String secret = AppPreferences.instance.getJsonMap("cipherKeys").get(room.id);
        assertTrue(AGApplication.lazySodium.cryptoBoxSealOpen(opened, c, c.length,
                Base64.decode(room.publicKey, Base64.NO_WRAP), Base64.decode(secret, Base64.NO_WRAP)));
        assertEquals(text, new String(opened, StandardCharsets.UTF_8));

        // the server holds the room's secret only sealed to the owner
        String ownerKey = stored.getAsJsonArray("roomUsers").get(0).getAsJsonObject().get("roomPrivateKey").getAsString();
        assertFalse(secret.equals(ownerKey));

        // the phone loses the room, its messages and its key, and fetches all again from the start
        ChatDB.getInstance().deleteRoom(room.id);
        assertNull(ChatDB.getInstance().getChatEntryById("msg-1"));
        AppPreferences.instance.putJsonMap(new java.util.HashMap<>(), "cipherKeys");
        AppPreferences.instance.setChatLastDateGetMessages(0);
        new ChatSyncHelper.GetMessagesTask().call();

        assertEquals(secret, AppPreferences.instance.getJsonMap("cipherKeys").get(room.id));

        ChatMessage back = ChatDB.getInstance().getChatEntryById("msg-1");
        assertNotNull(back);
        assertEquals(text, back.getText());
        ArrayList<Message> list = ChatDB.getInstance().getMessagesByRoomId(room.id, 50, 0, 0);
        assertEquals(1, list.size());
        assertEquals(text, list.get(0).getText());
    }

    @Test
    public void pagesRunNewestFirstBackwardsAndOldestFirstForwards() throws Exception {
        ChatRoom room = ownRoom("AA:BB:CC:00:00:02");
        for (int i = 1; i <= 5; i++) {
            typed(room, "m" + i, "text " + i, 1000L * i);
        }
        ChatDB db = ChatDB.getInstance();
        // the latest page, newest first
        assertEquals("text 5", db.getMessagesByRoomId(room.id, 3, 0, 0).get(0).getText());
        assertEquals("text 3", db.getMessagesByRoomId(room.id, 3, 0, 0).get(2).getText());
        // older than the 3rd message: newest of them first
        ArrayList<Message> older = db.getMessagesByRoomId(room.id, 50, 3000L, 0);
        assertEquals(2, older.size());
        assertEquals("text 2", older.get(0).getText());
        // newer than the 3rd message: oldest of them first
        ArrayList<Message> newer = db.getMessagesByRoomId(room.id, 50, 0, 3000L);
        assertEquals(2, newer.size());
        assertEquals("text 4", newer.get(0).getText());
    }
}
