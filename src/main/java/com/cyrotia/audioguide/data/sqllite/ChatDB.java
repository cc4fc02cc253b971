/*
 * Keeps the chat's local SQLite store and maps its rows to and from the chat model objects: users,
 * hotels, rooms, room memberships and messages. A lazily created singleton owns one helper. Every
 * public instance method is synchronized on it, goes through db() and closes its cursors in
 * finally blocks. Several upserts try an UPDATE first and INSERT only when no row changed, so
 * server data refreshes known rows while local-only columns stay. The sync reads rows with sent =
 * 'false' and flips them through the set...IsSent methods; incoming rooms, users and messages are
 * stored as sent by default.
 */
package com.cyrotia.audioguide.data.sqllite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;
import com.cyrotia.audioguide.ui.activities.chat.ChatHotel;
import com.cyrotia.audioguide.ui.activities.chat.ChatMessage;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoom;
import com.cyrotia.audioguide.ui.activities.chat.ChatRoomUser2;
import com.cyrotia.audioguide.ui.activities.chat.ChatUserInfo;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat database (schema in ChatDBHelper): hotels with chat, users, rooms, room members and
 * messages. Flags are the strings "true"/"false" (decrypted: "yes"/"no"/"failed"). Rows created
 * on this device carry sent = "false" until the server has them.
 */
public final class ChatDB {
    /** Held by the sync while it reads and writes a whole server exchange. */
    public static final Object MONITOR = new Object();

    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile ChatDB instance;
    private final ChatDBHelper helper;

    /**
     * Builds the helper from the application context; the database file itself is opened lazily on
     * the first db() call.
     */
    private ChatDB() {
        helper = new ChatDBHelper(AGApplication.instance.getApplicationContext());
    }

    /**
     * The outer null test avoids locking after the first call; the inner one stops two threads
     * that both saw null from creating two instances.
     */
    public static ChatDB getInstance() {
        if (instance == null) {
            synchronized (ChatDB.class) {
                if (instance == null) {
                    instance = new ChatDB();
                }
            }
        }
        return instance;
    }

    /**
     * SQLiteOpenHelper caches the open database, so calling this for every statement does not
     * reopen it; reads also use the writable handle.
     */
    private SQLiteDatabase db() {
        return helper.getWritableDatabase();
    }

    /**
     * getColumnIndex returns -1 for an absent column, so both a missing column and an SQL NULL
     * give null instead of throwing.
     */
    private static String str(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i >= 0 && !c.isNull(i) ? c.getString(i) : null;
    }

    /**
     * Same rule as str; the boxed Long keeps NULL distinct from 0.
     */
    private static Long lng(Cursor c, String column) {
        int i = c.getColumnIndex(column);
        return i >= 0 && !c.isNull(i) ? c.getLong(i) : null;
    }

    /**
     * Returns the first column of the first row, or 0 when the query yields no row.
     */
    private int count(String sql, String... args) {
        Cursor c = db().rawQuery(sql, args);
        try {
            return c.moveToFirst() ? c.getInt(0) : 0;
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ users

    private static ChatUserInfo readUser(Cursor c) {
        // Model fields do not match the column names. avatarUrl holds the me flag, description the
        // public key, and url, photo and token hold first name, last name and company.
        // insertChatUserIfNotExistOrChangeName writes them back the same way.
        ChatUserInfo user = new ChatUserInfo();
        user.id = str(c, "id");
        user.name = str(c, "nickname");
        user.label = str(c, "customnickname");
        user.timestamp = lng(c, "datecreated");
        user.avatarUrl = str(c, "me");
        user.description = str(c, "public_key");
        user.url = str(c, "first_name");
        user.photo = str(c, "last_name");
        user.token = str(c, "company");
        return user;
    }

    /** The user with the id, or this device's own user for null. */
    public synchronized ChatUserInfo getChatUserById(String id) {
        // A null id selects the row flagged me = 'true'; LIMIT 1 picks one row if several are
        // flagged.
        Cursor c = id == null
                ? db().rawQuery("SELECT * FROM user WHERE me = 'true' LIMIT 1", null)
                : db().rawQuery("SELECT * FROM user WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? readUser(c) : null;
        } finally {
            c.close();
        }
    }

    /**
     * Adds the user, or updates the names and key of a known one (the custom nickname given on
     * this device stays).
     */
    public synchronized void insertChatUserIfNotExistOrChangeName(ChatUserInfo user) {
        // nickname and the three profile columns are always overwritten, even with null.
        // public_key and me are only written when given, so a null keeps the stored value.
        ContentValues values = new ContentValues();
        values.put("nickname", user.name);
        values.put("first_name", user.url);
        values.put("last_name", user.photo);
        values.put("company", user.token);
        if (user.description != null) {
            values.put("public_key", user.description);
        }
        if (user.avatarUrl != null) {
            values.put("me", user.avatarUrl);
        }
        // Update first; only when no row has the id is one inserted, with the creation time (now
        // when absent) and sent = 'true'.
        if (db().update("user", values, "id = ?", new String[]{user.id}) == 0) {
            values.put("id", user.id);
            values.put("datecreated", user.timestamp != null ? user.timestamp : System.currentTimeMillis());
            values.put("sent", "true");
            db().insert("user", null, values);
        }
    }

    /**
     * A null sent leaves the row's sent flag unchanged. The two-argument change methods rely on
     * that, while the three-argument ones let the caller set the flag with the value, e.g. 'false'
     * for not yet on the server.
     */
    private void updateUser(String userId, String column, String value, String sent) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        if (sent != null) {
            values.put("sent", sent);
        }
        db().update("user", values, "id = ?", new String[]{userId});
    }

    public synchronized void changeUserNickname(String userId, String nickname) {
        updateUser(userId, "nickname", nickname, null);
    }

    public synchronized void changeUserCustomNickname(String userId, String customNickname) {
        updateUser(userId, "customnickname", customNickname, null);
    }

    public synchronized void changeUserFirstname(String userId, String firstName) {
        updateUser(userId, "first_name", firstName, null);
    }

    public synchronized void changeUserFirstname(String userId, String firstName, String sent) {
        updateUser(userId, "first_name", firstName, sent);
    }

    public synchronized void changeUserLastname(String userId, String lastName) {
        updateUser(userId, "last_name", lastName, null);
    }

    public synchronized void changeUserLastname(String userId, String lastName, String sent) {
        updateUser(userId, "last_name", lastName, sent);
    }

    public synchronized void changeUserCompany(String userId, String company) {
        updateUser(userId, "company", company, null);
    }

    public synchronized void changeUserCompany(String userId, String company, String sent) {
        updateUser(userId, "company", company, sent);
    }

    /**
     * Here sent is the column value itself, so the extra sent argument is null and the column is
     * not written twice.
     */
    public synchronized void setUserIsSent(String userId, String sent) {
        updateUser(userId, "sent", sent, null);
    }

    public synchronized void setUserPublicKey(String userId, String publicKey) {
        updateUser(userId, "public_key", publicKey, null);
    }

    /** Puts each known user's display name (custom nickname first) into the map, by user id. */
    public synchronized void fillOutUsersCustomNames(Map<String, String> names) {
        if (names == null) {
            return;
        }
        Cursor c = db().rawQuery("SELECT id, nickname, customnickname FROM user", null);
        try {
            while (c.moveToNext()) {
                // An empty custom nickname counts as none and falls back to nickname; an entry
                // already in the map for that user id is overwritten.
                String custom = c.getString(2);
                names.put(c.getString(0), custom != null && !custom.isEmpty() ? custom : c.getString(1));
            }
        } finally {
            c.close();
        }
    }

    // ------------------------------------------------------------------ hotels

    private static ChatHotel readHotel(Cursor c) {
        // allowed and callsEnabled stay as the stored strings; a NULL last_message becomes 0, so
        // such hotels compare as oldest.
        ChatHotel hotel = new ChatHotel();
        hotel.id = str(c, "id");
        hotel.name = str(c, "name");
        hotel.allowed = str(c, "allowed");
        hotel.callsEnabled = str(c, "call_allowed");
        Long last = lng(c, "last_message");
        hotel.lastMessageTime = last != null ? last : 0;
        return hotel;
    }

    public synchronized void insertOrUpdateChatHotel(ChatHotel hotel) {
        ContentValues values = new ContentValues();
        values.put("id", hotel.id);
        values.put("name", hotel.name);
        values.put("allowed", hotel.allowed);
        values.put("call_allowed", hotel.callsEnabled);
        values.put("last_message", hotel.lastMessageTime);
        // The update also rewrites id to the same value; the insert only happens when no row
        // matched, so each hotel id keeps one row.
        if (db().update("chat_hotels", values, "id = ?", new String[]{hotel.id}) == 0) {
            db().insert("chat_hotels", null, values);
        }
    }

    public synchronized ChatHotel getChatHotelById(String id) {
        Cursor c = db().rawQuery("SELECT * FROM chat_hotels WHERE id = ?", new String[]{id});
        try {
            return c.moveToFirst() ? readHotel(c) : null;
        } finally {
            c.close();
        }
    }

    /** The hotels whose chat this user may use, most recent activity first. */
    public synchronized ArrayList<ChatHotel> getAllAllowedHotels() {
        ArrayList<ChatHotel> result = new ArrayList<>();
        // Only the exact string 'true' counts as allowed; SQLite orders NULL lowest, so hotels
        // with NULL last_message come last under DESC.
        Cursor c = db().rawQuery("SELECT * FROM chat_hotels WHERE allowed = 'true' ORDER BY last_message DESC", null);
        try {
            while (c.moveToNext()) {
                result.add(readHotel(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    // ------------------------------------------------------------------ rooms

    private static ChatRoom readRoom(Cursor c) {
        // title carries the device-only customname column, and isPublic carries the general flag
        // string, where 'false' marks a private room.
        ChatRoom room = new ChatRoom();
        room.id = str(c, "id");
        room.name = str(c, "name");
        room.title = str(c, "customname");
        room.isPublic = str(c, "general");
        room.createdAt = lng(c, "datecreated");
        room.ownerId = str(c, "owner_id");
        room.hotelId = str(c, "hotel_id");
        room.publicKey = str(c, "public_key");
        return room;
    }

    /**
     * Shared by the room queries: it binds the positional args, maps each row with readRoom and
     * returns an empty list when nothing matches.
     */
    private ArrayList<ChatRoom> rooms(String sql, String... args) {
        ArrayList<ChatRoom> result = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                result.add(readRoom(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public synchronized ChatRoom getChatRoomById(String id) {
        // Takes the first matching row, or null when the room is unknown.
        ArrayList<ChatRoom> found = rooms("SELECT * FROM chatroom WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    public synchronized ArrayList<ChatRoom> getAllRooms() {
        return rooms("SELECT * FROM chatroom ORDER BY datecreated");
    }

    /** The hotel's rooms, only those the owner created when one is given. */
    public synchronized ArrayList<ChatRoom> getChatRoomsByHotelIdAndOwnerId(String hotelId, String ownerId) {
        if (ownerId == null) {
            // A null owner drops the owner filter; both variants list rooms oldest first.
            return rooms("SELECT * FROM chatroom WHERE hotel_id = ? ORDER BY datecreated", hotelId);
        }
        return rooms("SELECT * FROM chatroom WHERE hotel_id = ? AND owner_id = ? ORDER BY datecreated", hotelId, ownerId);
    }

    /** The hotel's rooms the user is a member of. */
    public synchronized ArrayList<ChatRoom> getChatRoomsByMemberId(String userId, String hotelId) {
        // GROUP BY r.id keeps a room once even if the user has several membership rows in it.
        return rooms("SELECT r.* FROM chatroom r JOIN chatroom_user u ON u.chatroom_id = r.id "
                + "WHERE u.user_id = ? AND r.hotel_id = ? GROUP BY r.id ORDER BY r.datecreated", userId, hotelId);
    }

    public synchronized ArrayList<ChatRoom> getChatRoomsNotSent(String ownerId) {
        // insertChatRoomByMyOwn stores rooms with sent = 'false', and they stay in this list until
        // setRoomIsSent or changeChatRoomPublicKey sets another value.
        return rooms("SELECT * FROM chatroom WHERE sent = 'false' AND owner_id = ?", ownerId);
    }

    public synchronized boolean isAtLeastOnePrivateRoom() {
        // Only general = 'false' counts as private; a NULL general is not counted.
        return count("SELECT COUNT(*) FROM chatroom WHERE general = 'false'") > 0;
    }

    /** The private room of the hotel whose only members are the two users, or null. */
    public synchronized String getChatRoomIdWithMeAndOneMember(String myId, String otherId, String hotelId) {
        // COUNT(DISTINCT user_id) = 2 plus the two EXISTS tests means exactly these two users are
        // members, and duplicate rows do not change the count. E.g. members {me, other} match;
        // {me, other, third} do not.
        Cursor c = db().rawQuery("SELECT r.id FROM chatroom r WHERE r.hotel_id = ? AND r.general = 'false' "
                + "AND (SELECT COUNT(DISTINCT user_id) FROM chatroom_user WHERE chatroom_id = r.id) = 2 "
                + "AND EXISTS (SELECT 1 FROM chatroom_user WHERE chatroom_id = r.id AND user_id = ?) "
                + "AND EXISTS (SELECT 1 FROM chatroom_user WHERE chatroom_id = r.id AND user_id = ?) LIMIT 1",
                new String[]{hotelId, myId, otherId});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /**
     * The name to show for a room: its custom name, else its name, else (a private room) the
     * names of the other members.
     */
    public synchronized String calculateChatName(String roomId) {
        ChatRoom room = getChatRoomById(roomId);
        if (room == null) {
            return "";
        }
        // The device-only custom name wins over the server name; empty strings count as absent.
        if (room.title != null && !room.title.isEmpty()) {
            return room.title;
        }
        if (room.name != null && !room.name.isEmpty()) {
            return room.name;
        }
        // The own user is left out of the list; when no own user is known, every member is named.
        ChatUserInfo me = getChatUserById(null);
        List<String> names = new ArrayList<>();
        // Members are sorted by nickname, not by the custom name shown, and GROUP BY u.id drops
        // duplicate rows. A room whose only member is me yields an empty string.
        Cursor c = db().rawQuery("SELECT u.id, u.nickname, u.customnickname FROM chatroom_user ru JOIN user u ON u.id = ru.user_id "
                + "WHERE ru.chatroom_id = ? GROUP BY u.id ORDER BY u.nickname", new String[]{roomId});
        try {
            while (c.moveToNext()) {
                if (me != null && me.id != null && me.id.equals(c.getString(0))) {
                    continue;
                }
                String custom = c.getString(2);
                names.add(custom != null && !custom.isEmpty() ? custom : c.getString(1));
            }
        } finally {
            c.close();
        }
        return android.text.TextUtils.join(", ", names);
    }

    /** Adds the room from the server, or takes the server's name and key for a known one. */
    public synchronized void insertChatRoomIfNotExistOrChangeNameAndPublicKey(ChatRoom room) {
        // A known room only gets name and public_key refreshed; general, owner, hotel, sent and
        // the custom name keep their stored values.
        ContentValues values = new ContentValues();
        values.put("name", room.name);
        values.put("public_key", room.publicKey);
        if (db().update("chatroom", values, "id = ?", new String[]{room.id}) == 0) {
            values.put("id", room.id);
            values.put("general", room.isPublic);
            // A new room from the server is marked sent = 'true', and a missing creation time
            // becomes now.
            values.put("datecreated", room.createdAt != null ? room.createdAt : System.currentTimeMillis());
            values.put("owner_id", room.ownerId);
            values.put("hotel_id", room.hotelId);
            values.put("sent", "true");
            db().insert("chatroom", null, values);
        }
    }

    /**
     * Stores a room created on this device with its members (the owner holding the room's
     * private key, sealed to the owner's own public key as the sync opens it); all rows wait to be
     * sent. Returns the number of rows written, 0 on failure.
     */
    public synchronized int insertChatRoomByMyOwn(ChatRoom room, HashSet<String> members, String privateKey) {
        // The Base64 private key is sealed with a libsodium sealed box to the owner's public key,
        // taken from the user's description field. The output is 48 bytes longer, room for the
        // box's ephemeral public key and authentication tag.
        byte[] secret = Base64.decode(privateKey, Base64.NO_WRAP);
        byte[] sealed = new byte[secret.length + 48];
        // A sealing failure returns 0 before any row is written.
        if (!AGApplication.lazySodium.cryptoBoxSeal(sealed, secret, secret.length,
                Base64.decode(getChatUserById(room.ownerId).description, Base64.NO_WRAP))) {
            return 0;
        }
        String ownerKey = Base64.encodeToString(sealed, Base64.NO_WRAP);
        SQLiteDatabase db = db();
        int written = 0;
        long now = System.currentTimeMillis();
        // All rows share one transaction. Returning 0 from inside it skips
        // setTransactionSuccessful, so endTransaction rolls back the room and any member rows
        // already inserted.
        db.beginTransaction();
        try {
            ContentValues values = new ContentValues();
            values.put("id", room.id);
            values.put("name", room.name);
            // A room without a general flag is stored as private.
            values.put("general", room.isPublic != null ? room.isPublic : "false");
            values.put("datecreated", room.createdAt != null ? room.createdAt : now);
            values.put("owner_id", room.ownerId);
            values.put("hotel_id", room.hotelId);
            values.put("sent", "false");
            values.put("public_key", room.publicKey);
            if (db.insert("chatroom", null, values) == -1) {
                return 0;
            }
            written++;
            // Copies the members into a new set and adds the owner, so the owner gets exactly one
            // row whether or not the caller listed them. E.g. members {a, b} with owner o give 3
            // member rows and a return value of 4.
            Set<String> all = new HashSet<>(members);
            if (room.ownerId != null) {
                all.add(room.ownerId);
            }
            for (String userId : all) {
                ContentValues member = new ContentValues();
                member.put("chatroom_id", room.id);
                member.put("user_id", userId);
                member.put("datetime", now);
                member.put("hotel_id", room.hotelId);
                member.put("sent", "false");
                // Only the owner's row carries the sealed room key; the other members get NULL
                // here.
                member.put("private_chatroom_key", userId.equals(room.ownerId) ? ownerKey : null);
                if (db.insert("chatroom_user", null, member) == -1) {
                    return 0;
                }
                written++;
            }
            db.setTransactionSuccessful();
            return written;
        } finally {
            db.endTransaction();
        }
    }

    /**
     * As in updateUser, a null sent leaves the flag as it is.
     */
    public synchronized void changeChatRoomPublicKey(String roomId, String publicKey, String sent) {
        ContentValues values = new ContentValues();
        values.put("public_key", publicKey);
        if (sent != null) {
            values.put("sent", sent);
        }
        db().update("chatroom", values, "id = ?", new String[]{roomId});
    }

    public synchronized void setRoomIsSent(String roomId, String sent) {
        ContentValues values = new ContentValues();
        values.put("sent", sent);
        db().update("chatroom", values, "id = ?", new String[]{roomId});
    }

    /** Deletes the room with its members and messages. */
    public synchronized void deleteRoom(String roomId) {
        SQLiteDatabase db = db();
        db.beginTransaction();
        try {
            // Messages and memberships go before the room, inside one transaction, so a failure
            // deletes none of them.
            db.delete("message", "chatroom_id = ?", new String[]{roomId});
            db.delete("chatroom_user", "chatroom_id = ?", new String[]{roomId});
            db.delete("chatroom", "id = ?", new String[]{roomId});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /** Deletes the rooms of hotels whose chat is no longer allowed. */
    public synchronized void cleanWrongRooms() {
        List<String> wrong = new ArrayList<>();
        // A NULL hotel id never satisfies NOT IN, so the explicit IS NULL test catches those rooms
        // too. Rooms whose hotel is missing from chat_hotels also count as disallowed.
        Cursor c = db().rawQuery("SELECT id FROM chatroom WHERE hotel_id IS NULL OR hotel_id NOT IN "
                + "(SELECT id FROM chat_hotels WHERE allowed = 'true')", null);
        try {
            while (c.moveToNext()) {
                wrong.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        // Ids are gathered and the cursor closed before any deletion; each room is then deleted in
        // its own transaction.
        for (String roomId : wrong) {
            deleteRoom(roomId);
        }
    }

    /** "id@@name@@time of the last message (0 for none)" of each room of the hotel. */
    public synchronized List<String> getRoomsInfoByHotelId(String hotelId) {
        List<String> result = new ArrayList<>();
        // The name prefers customname, then name, then ''. The time is the newest message date, or
        // 0 when there are none, and ORDER BY 3 sorts on it, so rooms without messages come last,
        // e.g. "r1@@Lobby@@0".
        Cursor c = db().rawQuery("SELECT r.id, COALESCE(r.customname, r.name, ''), "
                + "COALESCE((SELECT MAX(m.datecreated) FROM message m WHERE m.chatroom_id = r.id), 0) "
                + "FROM chatroom r WHERE r.hotel_id = ? ORDER BY 3 DESC", new String[]{hotelId});
        try {
            while (c.moveToNext()) {
                result.add(c.getString(0) + "@@" + c.getString(1) + "@@" + c.getLong(2));
            }
        } finally {
            c.close();
        }
        return result;
    }

    // ------------------------------------------------------------------ room members

    public synchronized void insertChatRoomUserIfNotExist(String roomId, String userId, String hotelId, Long datetime,
                                                          String sent, String privateKey) {
        // The check and the insert run under this instance's lock, so two calls through ChatDB
        // cannot both insert the same room and user pair.
        if (count("SELECT COUNT(*) FROM chatroom_user WHERE chatroom_id = ? AND user_id = ?", roomId, userId) > 0) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("chatroom_id", roomId);
        values.put("user_id", userId);
        // Defaults are now for datetime and 'true' for sent, i.e. a membership already on the
        // server.
        values.put("datetime", datetime != null ? datetime : System.currentTimeMillis());
        values.put("hotel_id", hotelId);
        values.put("sent", sent != null ? sent : "true");
        values.put("private_chatroom_key", privateKey);
        db().insert("chatroom_user", null, values);
    }

    public synchronized void deleteRoomUserEntry(String roomId, String userId) {
        db().delete("chatroom_user", "chatroom_id = ? AND user_id = ?", new String[]{roomId, userId});
    }

    public synchronized void setRoomUserIsSent(String roomId, String userId, String sent) {
        ContentValues values = new ContentValues();
        values.put("sent", sent);
        db().update("chatroom_user", values, "chatroom_id = ? AND user_id = ?", new String[]{roomId, userId});
    }

    public synchronized ArrayList<ChatRoomUser2> getRoomUsersNotSent() {
        ArrayList<ChatRoomUser2> result = new ArrayList<>();
        Cursor c = db().rawQuery("SELECT * FROM chatroom_user WHERE sent = 'false'", null);
        try {
            while (c.moveToNext()) {
                ChatRoomUser2 user = new ChatRoomUser2();
                user.setRoomId(str(c, "chatroom_id"));
                user.setUserId(str(c, "user_id"));
                user.setHotelId(str(c, "hotel_id"));
                user.setRoomPrivateKey(str(c, "private_chatroom_key"));
                // A NULL datetime gives a null date rather than the epoch.
                Long added = lng(c, "datetime");
                user.setDateAdded(added != null ? new Date(added) : null);
                result.add(user);
            }
        } finally {
            c.close();
        }
        return result;
    }

    public synchronized int getMembersNbr(String roomId) {
        // Counts distinct users, so duplicate membership rows for one user count once.
        return count("SELECT COUNT(DISTINCT user_id) FROM chatroom_user WHERE chatroom_id = ?", roomId);
    }

    // ------------------------------------------------------------------ messages

    private static ChatMessage readEntry(Cursor c) {
        ChatMessage m = new ChatMessage();
        m.id = str(c, "id");
        m.createdAt = lng(c, "datecreated");
        m.syncedAt = lng(c, "datereceived");
        m.updatedAt = lng(c, "datereceivedlocal");
        m.uri = str(c, "content");
        m.type = str(c, "type");
        // duration is stored as text; a value that is not an integer leaves duration null instead
        // of failing the read.
        String duration = str(c, "duration");
        if (duration != null) {
            try {
                m.duration = Integer.valueOf(duration);
            } catch (NumberFormatException ignored) {
            }
        }
        m.roomId = str(c, "chatroom_id");
        m.senderId = str(c, "sender_id");
        m.hotelId = str(c, "hotel_id");
        m.sentFlag = str(c, "sent");
        m.mediaSent = str(c, "sent_media");
        // The read column is inverted into unreadFlag: read 'true' gives 'false', while anything
        // else, NULL included, gives 'true'. entryValues applies the reverse mapping.
        m.unreadFlag = "true".equals(str(c, "read")) ? "false" : "true";
        m.mediaFlag = str(c, "decrypted");
        return m;
    }

    private ContentValues entryValues(ChatMessage m) {
        ContentValues values = new ContentValues();
        values.put("id", m.id);
        values.put("datecreated", m.createdAt);
        values.put("datereceived", m.syncedAt);
        // datereceivedlocal is always the time of writing and ignores updatedAt, so a replace
        // refreshes it.
        values.put("datereceivedlocal", System.currentTimeMillis());
        values.put("content", m.uri);
        values.put("type", m.type);
        values.put("duration", m.duration != null ? String.valueOf(m.duration) : null);
        values.put("chatroom_id", m.roomId);
        values.put("sender_id", m.senderId);
        values.put("hotel_id", m.hotelId);
        // Missing sent and sent_media default to 'false', which puts the row into
        // getChatEntriesNotSent.
        values.put("sent", m.sentFlag != null ? m.sentFlag : "false");
        values.put("sent_media", m.mediaSent != null ? m.mediaSent : "false");
        // Only unreadFlag 'false' is stored as read 'true'; null or 'true' store read 'false'.
        values.put("read", "false".equals(m.unreadFlag) ? "true" : "false");
        values.put("decrypted", m.mediaFlag);
        return values;
    }

    /** Stores a message written on this device; a database failure is thrown to the caller. */
    public synchronized void insertMessageOrThrow(ChatMessage message) {
        // Own messages default to not sent and to read, so they stay out of the unread counts.
        if (message.sentFlag == null) {
            message.sentFlag = "false";
        }
        if (message.unreadFlag == null) {
            message.unreadFlag = "false";
        }
        // insertOrThrow raises an SQLException on a constraint failure such as a duplicate id,
        // instead of returning -1.
        db().insertOrThrow("message", null, entryValues(message));
    }

    /** Stores a message from the server; with ignoreExisting a message already stored is kept. */
    public synchronized void insertMessage(ChatMessage message, boolean ignoreExisting) {
        if (message.sentFlag == null) {
            message.sentFlag = "true";
        }
        // IGNORE leaves a stored row untouched. REPLACE deletes and rewrites it, so every column,
        // local flags included, takes the incoming values.
        db().insertWithOnConflict("message", null, entryValues(message),
                ignoreExisting ? SQLiteDatabase.CONFLICT_IGNORE : SQLiteDatabase.CONFLICT_REPLACE);
        // The WHERE clause only updates when the stored last_message is NULL or older, so it never
        // moves backwards. This runs even when IGNORE skipped the insert.
        if (message.hotelId != null && message.createdAt != null) {
            ContentValues values = new ContentValues();
            values.put("last_message", message.createdAt);
            db().update("chat_hotels", values, "id = ? AND (last_message IS NULL OR last_message < ?)",
                    new String[]{message.hotelId, String.valueOf(message.createdAt)});
        }
    }

    private ArrayList<ChatMessage> entries(String sql, String... args) {
        ArrayList<ChatMessage> result = new ArrayList<>();
        Cursor c = db().rawQuery(sql, args);
        try {
            while (c.moveToNext()) {
                result.add(readEntry(c));
            }
        } finally {
            c.close();
        }
        return result;
    }

    public synchronized ChatMessage getChatEntryById(String id) {
        ArrayList<ChatMessage> found = entries("SELECT * FROM message WHERE id = ?", id);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Own messages not yet sent; with media, own media messages whose file is not uploaded. */
    public synchronized ArrayList<ChatMessage> getChatEntriesNotSent(boolean media) {
        if (media) {
            // For a NULL type, type <> 'TEXT' is not true, so untyped rows are not returned.
            return entries("SELECT * FROM message WHERE type <> 'TEXT' AND sent_media = 'false' ORDER BY datecreated");
        }
        return entries("SELECT * FROM message WHERE sent = 'false' ORDER BY datecreated");
    }

    /** TEXT messages of the room still waiting for the room key. */
    public synchronized ArrayList<ChatMessage> getChatEntriesNotDeciphered(String roomId) {
        // Only rows with decrypted = 'no' come back; 'yes' and 'failed' are skipped.
        return entries("SELECT * FROM message WHERE chatroom_id = ? AND type = 'TEXT' AND decrypted = 'no' ORDER BY datecreated", roomId);
    }

    public synchronized void setDecipheredStuff(String messageId, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        // Replaces the stored content with the deciphered text and marks the row 'yes', so
        // getChatEntriesNotDeciphered no longer returns it.
        values.put("decrypted", "yes");
        db().update("message", values, "id = ?", new String[]{messageId});
    }

    private void setMessageColumn(String messageId, String column, String value) {
        ContentValues values = new ContentValues();
        values.put(column, value);
        db().update("message", values, "id = ?", new String[]{messageId});
    }

    public synchronized void setMessageDecrypted(String messageId, String value) {
        setMessageColumn(messageId, "decrypted", value);
    }

    public synchronized void setMessageIsSent(String messageId, String sent) {
        setMessageColumn(messageId, "sent", sent);
    }

    public synchronized void setMessageMediaIsSent(String messageId, String sent) {
        setMessageColumn(messageId, "sent_media", sent);
    }

    public synchronized void setMessageIsRead(String messageId, String read) {
        setMessageColumn(messageId, "read", read);
    }

    public synchronized String getSenderIdByMessageId(String messageId) {
        Cursor c = db().rawQuery("SELECT sender_id FROM message WHERE id = ?", new String[]{messageId});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized long getLatestDateInMessagesByRoomId(String roomId) {
        Cursor c = db().rawQuery("SELECT MAX(datecreated) FROM message WHERE chatroom_id = ?", new String[]{roomId});
        try {
            // MAX over no rows yields one NULL row, which is mapped to 0.
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    public synchronized int getNbrOfMessagesInHotel(String hotelId) {
        return count("SELECT COUNT(*) FROM message WHERE hotel_id = ?", hotelId);
    }

    public synchronized int getUnreadMessagesInHotel(String hotelId) {
        // Only read = 'false' counts, so a NULL read flag is not counted as unread.
        return count("SELECT COUNT(*) FROM message WHERE hotel_id = ? AND read = 'false'", hotelId);
    }

    public synchronized int getNbrOfMessagesInRoom(String roomId) {
        return count("SELECT COUNT(*) FROM message WHERE chatroom_id = ?", roomId);
    }

    public synchronized int getUnreadMessagesInRoom(String roomId) {
        return count("SELECT COUNT(*) FROM message WHERE chatroom_id = ? AND read = 'false'", roomId);
    }

    private Message toMessage(ChatMessage m, Map<String, String> names) {
        String senderName = names.get(m.senderId);
        Message message = new Message(m.id, new User(m.senderId, senderName != null ? senderName : "", null, true), null);
        // The content column becomes the text for every type, so media messages carry their file
        // name as text too.
        message.setText(m.uri);
        // A missing creation time shows as the epoch.
        message.setCreatedAt(new Date(m.createdAt != null ? m.createdAt : 0L));
        int length = m.duration != null ? m.duration : 0;
        // Media gets a path under CHAT_DIRECTORY. IMAGE and PHOTO both become an image, and other
        // types, TEXT included, keep only the text.
        if ("AUDIO".equals(m.type)) {
            message.setVoice(new Message.Voice(ChatHistoryActivity.CHAT_DIRECTORY + "/" + m.uri, length));
        } else if ("VIDEO".equals(m.type)) {
            message.setVideo(new Message.Video(ChatHistoryActivity.CHAT_DIRECTORY + "/" + m.uri, length));
        } else if ("IMAGE".equals(m.type) || "PHOTO".equals(m.type)) {
            message.setImage(new Message.Image(ChatHistoryActivity.CHAT_DIRECTORY + "/" + m.uri));
        }
        return message;
    }

    private Map<String, String> userNames() {
        // Built afresh for each call, so renamed users show their current display names.
        Map<String, String> names = new java.util.HashMap<>();
        fillOutUsersCustomNames(names);
        return names;
    }

    /**
     * A page of the room's messages for the list: with after set, those newer than it (oldest
     * first); with before set, those older than it (newest first); with neither, the latest
     * ones (newest first). One row more than limit is read when paging, to tell whether more
     * remain.
     */
    public synchronized ArrayList<Message> getMessagesByRoomId(String roomId, int limit, long before, long after) {
        ArrayList<ChatMessage> rows;
        // after is tested first, so when both bounds are set only after applies; 0 or a negative
        // value means the bound is unset.
        if (after > 0) {
            // E.g. limit 20 reads up to 21 rows. All of them, the extra one included, are
            // returned, and the caller trims the list.
            rows = entries("SELECT * FROM message WHERE chatroom_id = ? AND datecreated > ? ORDER BY datecreated ASC LIMIT ?",
                    roomId, String.valueOf(after), String.valueOf(limit + 1));
        } else if (before > 0) {
            rows = entries("SELECT * FROM message WHERE chatroom_id = ? AND datecreated < ? ORDER BY datecreated DESC LIMIT ?",
                    roomId, String.valueOf(before), String.valueOf(limit + 1));
        } else {
            // The first page reads exactly limit rows, with no extra one.
            rows = entries("SELECT * FROM message WHERE chatroom_id = ? ORDER BY datecreated DESC LIMIT ?",
                    roomId, String.valueOf(limit));
        }
        Map<String, String> names = userNames();
        ArrayList<Message> result = new ArrayList<>();
        for (ChatMessage m : rows) {
            result.add(toMessage(m, names));
        }
        return result;
    }

    /** Messages of others in the room newer than the date, oldest first. */
    public synchronized ArrayList<Message> getNotMyMessagesByRoomId(String roomId, long after, String myId) {
        // sender_id <> ? is not true for a NULL sender, so those rows are added explicitly. A null
        // myId is replaced by '', which makes every non-empty sender count as someone else.
        ArrayList<ChatMessage> rows = entries("SELECT * FROM message WHERE chatroom_id = ? AND datecreated > ? AND "
                + "(sender_id IS NULL OR sender_id <> ?) ORDER BY datecreated ASC", roomId, String.valueOf(after), myId != null ? myId : "");
        Map<String, String> names = userNames();
        ArrayList<Message> result = new ArrayList<>();
        for (ChatMessage m : rows) {
            result.add(toMessage(m, names));
        }
        return result;
    }
}
