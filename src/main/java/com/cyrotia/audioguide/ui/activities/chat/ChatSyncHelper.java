/*
 * Keeps the local chat database in step with a chat server and handles the sealed-box encryption
 * of message text and room keys. GetMessagesTask posts the last sync time, and processSyncResponse
 * then applies the reply in a fixed order under ChatDB.MONITOR: users, own key pair, hotels, sync
 * time, rooms, room memberships with their sealed room keys, re-sealing for other members, and
 * finally messages. SendMessagesTask takes a snapshot of everything not yet sent as one JSON body
 * when it is built. Its call() uploads that body, marks exactly those items as sent, and then
 * uploads pending media files. Room secret keys live in the "cipherKeys" JSON map in
 * AppPreferences, keyed by room id, and the user's own secret key is kept in its own preference.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Base64;

import com.goterl.lazysodium.LazySodiumAndroid;
import com.goterl.lazysodium.SodiumAndroid;
import com.goterl.lazysodium.interfaces.Box;
import com.graphhopper.routing.NavigationManager;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.data.hotels.ResponseHolder;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Assert;

import app.imageloader.BitmapDecoder;
import logging.Logger2;
import app.player.ControllerRegistry;
import app.settings.AppPreferences;

/**
 * Holds the state that both tasks and the sync code share between calls: a send flag and lock, a
 * bounded set of seen message ids, and per-membership retry counters. All of it is static, so
 * every task instance in the process sees the same values.
 */
public final class ChatSyncHelper{

    /**
     * Set to true while SendMessagesTask.call() runs and reset in its finally block; it is
     * volatile so other threads can read it without taking sendLock.
     */
    public static volatile boolean sendInProgress = false;
    /**
     * Monitor held by SendMessagesTask.call() for its whole run, so two uploads never run at once
     * and one run cannot clear sendInProgress while another is still working.
     */
    public static final Object sendLock = new Object();
    /**
     * Message ids already imported by processSyncResponse, used to skip duplicates across sync
     * replies. It is backed by an insertion-ordered LinkedHashMap whose removeEldestEntry drops
     * the oldest id once the size passes 200. Adding the 201st id therefore evicts the first one
     * added, and the set never holds more than 200 ids.
     */
    public static final Set<String> seenMessageIds =
            Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
                @Override
                public final boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    // Checked after each insertion; returning true removes the single eldest
                    // entry, which brings the size back to 200.
                    return size() > 200;
                }
            });
    /**
     * Keyed by roomId concatenated with userId, with AtomicInteger values. Each value counts sync
     * replies in which the own private room arrived without a locally stored room key. The map
     * uses raw types, so callers cast the values.
     */
    public static final HashMap retryCounters = new HashMap();

    /**
     * Fetches chat changes from the server and applies them. The constructor captures the request
     * parameters and call() performs the POST. The static helpers decrypt messages, re-seal room
     * keys and rotate room keys, each under the rules described on it.
     */
    public static final class GetMessagesTask implements Callable<String> {
        /**
         * Sync time read from preferences in the constructor. It is static, so processSyncResponse
         * sees the value of the most recently built task. That value predates the current reply,
         * because processSyncResponse writes the new time to preferences only, not to this field.
         */
        public static long lastSyncTime=0;
        public final HashMap requestBody;

        /**
         * Makes sure the shared LazySodium instance exists before any crypto call, then builds the
         * request body from preferences. A failure to create the sodium instance is only logged.
         */
        public GetMessagesTask(){
            try {
                if (AGApplication.lazySodium == null) {
                    AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
                }
            } catch (Exception exc) {
                Logger2.logException("HttpUtility", "Exception!!!", exc);
            }
            // Records when a fetch was last prepared; this happens when the task is built, not
            // when call() runs.
            AppData.getInstance().lastChatGetCallTime = System.currentTimeMillis();
            lastSyncTime = AppPreferences.instance.getChatLastDateGetMessages();
            requestBody = new HashMap();
            requestBody.put("language", AppPreferences.instance.getCurrentLanguage());
            // The server is asked only for changes since this time. A value of 0 asks for a full
            // fetch, which is what is stored when a reply lacks "from".
            requestBody.put("from", lastSyncTime);
            requestBody.put("me", AppPreferences.instance.getChatProfileId());
        }

        /**
         * Returns a status string. It gives "1" when there is no response or no body, and "2" when
         * anything throws, including inside processSyncResponse. It gives "3" when the reply
         * listed at least one allowed hotel and "4" otherwise. It passes null as the flag, so no
         * caller is told about individual messages.
         */
        @Override
        public String call() {
            try {
                String result;
                // The token is set on the shared HttpRequestHelper before each request.
                HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                ResponseData response = HttpRequestHelper.sendPostRequest("https://chat-api.example/rest/chat/getMessages", requestBody);
                if (response != null) {
                    Map<String, Object> map = response.getBody();
                    if (map != null) {
                        boolean route = processSyncResponse(map, null);
                        if (route) {
                            result = "3";
                        } else {
                            result = "4";
                        }
                        return result;
                    } else {
                        return "1";
                    }
                } else {
                    return "1";
                }
            } catch (Exception exc) {
                Logger2.logException("HttpUtility", "Exception!!!", exc);
                return "2";
            }
        }

        /**
         * Retries decryption of stored messages not yet deciphered, room by room. A room is
         * skipped unless it has a public key and its secret key is in "cipherKeys". Each entry's
         * Base64 content is opened as a sealed box. Empty content or a failed open marks the entry
         * "failed". Any Exception, such as bad Base64 or content shorter than 48 bytes giving a
         * negative array size, is only logged and leaves the entry pending for a later run.
         */
        public static void decryptPendingEntries() {
            ChatDB chatDb = ChatDB.getInstance();
            ArrayList<ChatRoom> rooms = chatDb.getAllRooms();
            Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");
            for (ChatRoom room : rooms) {
                String publicKey = room.publicKey;
                if (publicKey != null) {
                    // Holds Base64 room secret keys keyed by room id, as written by
                    // processSyncResponse and resetRoomKey.
                    String roomPrivateKey = (String) cipherKeys.get(room.id);
                    if (roomPrivateKey != null) {
                        ArrayList<ChatMessage> entries = chatDb.getChatEntriesNotDeciphered(room.id);
                        Box.Native nat = AGApplication.lazySodium;
                        for (ChatMessage entry : entries) {
                            try {
                                byte[] pk = Base64.decode(publicKey, Base64.NO_WRAP);
                                byte[] sk = Base64.decode(roomPrivateKey, Base64.NO_WRAP);
                                byte[] content = Base64.decode(entry.uri, Base64.NO_WRAP);
                                if (content.length == 0) {
                                    chatDb.setMessageDecrypted(entry.id, "failed");
                                } else {
                                    // A sealed box adds 48 bytes (an ephemeral 32-byte public key
                                    // plus a 16-byte tag), so 100 bytes of ciphertext give a
                                    // 52-byte plaintext buffer.
                                    byte[] decrypted = new byte[content.length - 48];
                                    boolean result = nat.cryptoBoxSealOpen(decrypted, content, content.length,
                                            pk, sk);
                                    // A false result raises AssertionError, which is an Error
                                    // rather than an Exception, so it lands in the second catch
                                    // and marks the entry "failed".
                                    Assert.assertTrue(result);
                                    String str = new String(decrypted, StandardCharsets.UTF_8);
                                    chatDb.setDecipheredStuff(entry.id, str);
                                }
                            } catch (Exception exc) {
                                Logger2.logException("HttpUtility", "Exception!!!", exc);
                            } catch (Error e) {
                                chatDb.setMessageDecrypted(entry.id, "failed");
                            }
                        }
                    }
                }
            }
        }

        /**
         * Gives another member access to a private room by sealing the room secret key to that
         * member's public key, which is kept in the description field of their user record. Does
         * nothing if this device holds no key for the room. The member's row is deleted and
         * written again, dated now, with "false" and the new sealed key. Any failure, including a
         * missing user record, is only logged.
         */
        public static void reencryptRoomUser(ChatRoomUser2 rUser) {
            Box.Native nat = AGApplication.lazySodium;
            ChatDB chatDb = ChatDB.getInstance();
            Map<String, String> keys = AppPreferences.instance.getJsonMap("cipherKeys");
            String roomPrivateKey = (String) keys.get(rUser.getRoomId());
            if (roomPrivateKey != null) {
                try {
                    String theirPublic = chatDb.getChatUserById(rUser.getUserId()).description;
                    byte[] pk = Base64.decode(theirPublic, Base64.NO_WRAP);
                    byte[] sk = Base64.decode(roomPrivateKey, Base64.NO_WRAP);
                    // The output of cryptoBoxSeal is the input length plus 48 bytes, so a 32-byte
                    // secret key gives an 80-byte sealed key.
                    byte[] ciphertext = new byte[sk.length + 48];
                    boolean r = nat.cryptoBoxSeal(ciphertext, sk, (long) sk.length, pk);
                    Assert.assertTrue(r);
                    String cipherKey = Base64.encodeToString(ciphertext, Base64.NO_WRAP);
                    // The old row is deleted first so that the if-not-exist insert writes the new
                    // key.
                    chatDb.deleteRoomUserEntry(rUser.getRoomId(), rUser.getUserId());
                    chatDb.insertChatRoomUserIfNotExist(rUser.getRoomId(), rUser.getUserId(),
                            rUser.hotelId, System.currentTimeMillis(),
                            "false", cipherKey);
                } catch (Exception | Error exc) {
                    Logger2.logException("HttpUtility", "Exception!!!", exc);
                }
            }
        }

        /**
         * For each room-user row not yet sent that belongs to someone else and has no room key,
         * seals this device's room key for that member. Returns at once when there is no private
         * room. If the own user record is missing, the resulting exception is only logged.
         */
        public static void reencryptPrivateRoomUsers() {
            try {
                ChatDB chatDb = ChatDB.getInstance();
                if (!chatDb.isAtLeastOnePrivateRoom()) return;
                ChatUserInfo userMe = chatDb.getChatUserById(null);
                ArrayList<ChatRoomUser2> rUsersNotSent = chatDb.getRoomUsersNotSent();
                for (ChatRoomUser2 rUser : rUsersNotSent) {
                    if (!userMe.id.equals(rUser.getUserId()) && rUser.getRoomPrivateKey() == null) {
                        reencryptRoomUser(rUser);
                    }
                }
            } catch (Exception | Error exc) {
                Logger2.logException("HttpUtility", "Exception!!!", exc);
            }
        }


        /**
         * Makes sure the own user has a usable crypto_box key pair, holding ChatDB.MONITOR. The
         * monitor is re-entrant, so a call from processSyncResponse, which already holds it, does
         * not block. Returns if no own user record exists. A new pair is made when either stored
         * key is missing, or when decoding them or the key-pair call throws or fails its
         * assertion. The new public key goes into the user record and the secret key into
         * preferences, both as Base64 without line wraps.
         */
        public static void ensureUserKeyPair() {
            synchronized (ChatDB.MONITOR) {
                Box.Native nat = AGApplication.lazySodium;
                try {
                    ChatDB chatDb = ChatDB.getInstance();
                    ChatUserInfo user = chatDb.getChatUserById(null);
                    if (user == null) return;
                    boolean keypairRequired = false;
                    String pk = user.description;
                    String sk = AppPreferences.instance.getChatPrivateKey();
                    if (pk == null || sk == null) {
                        keypairRequired = true;
                    } else {
                        try {
                            byte[] publicKey = Base64.decode(pk, Base64.NO_WRAP);
                            byte[] secretKey = Base64.decode(sk, Base64.NO_WRAP);
                            boolean r = nat.cryptoBoxKeypair(publicKey, secretKey);
                            Assert.assertTrue(r);
                        } catch (Exception | Error exc) {
                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                            keypairRequired = true;
                        }
                    }
                    if (keypairRequired) {
                        // crypto_box public and secret keys are both 32 bytes.
                        byte[] publicKey = new byte[32];
                        byte[] secretKey = new byte[32];
                        boolean r = nat.cryptoBoxKeypair(publicKey, secretKey);
                        Assert.assertTrue(r);
                        String pKey = Base64.encodeToString(publicKey, Base64.NO_WRAP);
                        String sKey = Base64.encodeToString(secretKey, Base64.NO_WRAP);
                        chatDb.setUserPublicKey(user.id, pKey);
                        AppPreferences.instance.setChatPrivateKey(sKey);
                    }
                } catch (Exception | Error exc) {
                    Logger2.logException("HttpUtility", "Exception!!!", exc);
                }
            }
        }

        /**
         * Applies one getMessages reply to the local database and returns true when the reply
         * listed at least one allowed hotel. The sections run in a fixed order because later ones
         * read what earlier ones stored. Users come before rooms because private rooms need their
         * owner, rooms come before memberships, and memberships come before messages because
         * messages need the room key. Each list item has its own try, so one bad item is logged
         * and skipped without stopping the rest. The optional flag is set to true once any message
         * is inserted.
         */
        public static boolean processSyncResponse(Map<String, Object> syncResult,
                                                   AtomicBoolean atomicBoolean) {
            try {
                if (AGApplication.lazySodium == null) {
                    AGApplication.lazySodium = new LazySodiumAndroid(new SodiumAndroid());
                }
            } catch (Exception exc) {
                Logger2.logException("HttpUtility", "Exception!!!", exc);
            }
            // Everything below runs under ChatDB.MONITOR, the same monitor taken by
            // SendMessagesTask's constructor and ensureUserKeyPair, so those cannot interleave
            // with a half-applied reply.
            synchronized (ChatDB.MONITOR) {
            Box.Native nativeData = AGApplication.lazySodium;
            // Set only when the own user is inserted by this reply; otherwise it is filled from
            // the database before messages are processed.
            String myId = null;
            ArrayList<LinkedHashMap> usersList = (ArrayList<LinkedHashMap>) syncResult.get("users");
            if (usersList != null && !usersList.isEmpty()) {
                ChatDB chatDb = ChatDB.getInstance();
                for (LinkedHashMap userMap : usersList) {
                    try {
                        String id = (String) userMap.get("id");
                        String nickName = (String) userMap.get("nickName");
                        Long dateCreated = (Long) userMap.get("dateCreated");
                        Boolean isMe = (Boolean) userMap.get("me");
                        String publicKey = (String) userMap.get("publicKey");
                        String firstName = (String) userMap.get("firstName");
                        String lastName = (String) userMap.get("lastName");
                        String companyName = (String) userMap.get("companyName");

                        ChatUserInfo userInfo = new ChatUserInfo();
                        userInfo.setId(id);
                        // Server values can arrive as the literal string "null", which is treated
                        // the same as absent. jsonString in SendMessagesTask produces that string
                        // for null fields.
                        if (nickName != null && !nickName.equals("null")) {
                            userInfo.setName(nickName);
                        }
                        if (firstName != null && !firstName.equals("null")) {
                            // First name, last name and company name go into the url, photo and
                            // token slots of the user record. SendMessagesTask reads them back
                            // from the same getters when it uploads the own user.
                            userInfo.setUrl(firstName);
                        }
                        if (lastName != null && !lastName.equals("null")) {
                            userInfo.setPhoto(lastName);
                        }
                        if (companyName != null && !companyName.equals("null")) {
                            userInfo.setToken(companyName);
                        }
                        userInfo.setTimestamp(dateCreated);

                        boolean needToInsert = false;
                        // The own user is inserted only if no own record exists yet. In that case
                        // it is flagged "true", enabled, and its id becomes the chat profile id.
                        // For an existing own record nothing is inserted, but the push token is
                        // subscribed again if the stored profile id is not yet registered.
                        if (isMe != null && isMe) {
                            ChatUserInfo userMe = chatDb.getChatUserById(null);
                            if (userMe == null) {
                                needToInsert = true;
                                userInfo.setAvatarUrl("true");
                                userInfo.markEnabled();
                                myId = userInfo.getId();
                                AppPreferences.getInstance().setChatProfileId(myId);
                                if(!AppPreferences.getInstance().getRegisteredUsersIds().contains(myId)) {
                                    subscribeToken(myId);
                                }
                            }else{
                                if(!AppPreferences.getInstance().getRegisteredUsersIds().contains(AppPreferences.getInstance().getChatProfileId())) {
                                    subscribeToken(AppPreferences.getInstance().getChatProfileId());
                                }
                            }
                            // Each hotel profile preference is rewritten only when the server
                            // value differs from the stored one.
                            if (nickName != null && !nickName.equals("null") && !HotelInfoPreferences.getProfileName().equals(nickName)) {
                                HotelInfoPreferences.storeProfileName(nickName);
                            }
                            if (firstName != null && !firstName.equals("null") && !HotelInfoPreferences.getFirstName().equals(firstName)) {
                                HotelInfoPreferences.storeFirstName(firstName);
                            }
                            if (lastName != null && !lastName.equals("null") && !HotelInfoPreferences.getLastName().equals(lastName)) {
                                HotelInfoPreferences.storeLastName(lastName);
                            }
                            if (companyName != null && !companyName.equals("null") && !HotelInfoPreferences.getCompanyName().equals(companyName)) {
                                HotelInfoPreferences.storeCompanyName(companyName);
                            }
                        } else {
                            // Other users are always passed to the insert-or-rename call. They
                            // carry their public key in the description field, which
                            // reencryptRoomUser later seals room keys to.
                            userInfo.setAvatarUrl("false");
                            if (publicKey != null) {
                                userInfo.setDescription(publicKey);
                            }
                            needToInsert = true;
                        }

                        if (needToInsert) {
                            chatDb.insertChatUserIfNotExistOrChangeName(userInfo);
                        }
                    } catch (Exception exc) {
                        Logger2.logException("HttpUtility", "Exception!!!", exc);
                    }
                }
            }
            // Runs after users so that the own record exists; ensureUserKeyPair returns without
            // effect if it still does not.
            if(AppPreferences.getInstance().getChatPrivateKey()==null) {
                ensureUserKeyPair();
            }
            // Collects allowed hotel ids as ",id1,id2" for the later check that disables hotels
            // missing from this reply.
            StringBuilder hotelsSb = new StringBuilder();
            ArrayList<LinkedHashMap> hotelsList = (ArrayList<LinkedHashMap>) syncResult.get("hotels");
            boolean route = false;
            boolean hotelsRoute = false;
            if (hotelsList != null && !hotelsList.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();
                    for (LinkedHashMap hotelMap : hotelsList) {
                        try {
                            String id = (String) hotelMap.get("id");
                            String name = (String) hotelMap.get("name");
                            Boolean allowed = (Boolean) hotelMap.get("allowed");
                            Long lastDate = (Long) hotelMap.get("lastDate");
                            Boolean callAllowed = (Boolean) hotelMap.get("callAllowed");

                            ChatHotel hotel = new ChatHotel();
                            hotel.setId(id);
                            hotel.setName(name);
                            // A missing allowed or callAllowed flag counts as false. route becomes
                            // true for any allowed hotel, and hotelsRoute for any hotel stored at
                            // all.
                            if (allowed == null || !allowed) {
                                hotel.setAllowed("false");
                            } else {
                                hotel.setAllowed("true");
                                hotelsSb.append(",");
                                hotelsSb.append(id);
                                route = true;
                            }
                            hotel.setCallAllowed(callAllowed == null || !callAllowed ? "false" : "true");
                            hotel.setLastDate(lastDate);
                            chatDb.insertOrUpdateChatHotel(hotel);
                            hotelsRoute = true;
                        } catch (Exception exc) {
                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                        }
                    }
                }
                // Reads the sync time before this reply's "from" is stored, so it is the previous
                // sync time, and on a first full fetch (0) no hotel is disabled. Otherwise each
                // locally allowed hotel whose id is not a substring of the collected list is set
                // to not allowed. For example, with the list ",h1,h3" and local allowed hotels h1
                // and h2, h1 stays allowed and h2 is disabled.
                if(AppPreferences.getInstance().getChatLastDateGetMessages() > 0){
                    ChatDB chatDb = ChatDB.getInstance();
                    ArrayList<ChatHotel> allowedHotels = chatDb.getAllAllowedHotels();
                    String as = hotelsSb.toString();
                    for(ChatHotel hotel : allowedHotels){
                        if(!as.contains(hotel.getId())){
                            hotel.setAllowed("false");
                            chatDb.insertOrUpdateChatHotel(hotel);
                        }
                    }
                }
                // Hotel status is stored in preferences as 1 when the reply had no hotels (chat
                // updates are then stopped), 2 when any hotel is allowed, and 3 when hotels came
                // but none is allowed. statusChanged is true only if a previous status existed
                // (greater than 0) and differs from the new one, for example 2 then 3.
                int beforeHotelStatus = AppPreferences.getInstance().getHotelsWithActiveChatExist();
                if (hotelsRoute) {
                    // The chat media directory is prepared whenever hotel data arrives.
                    BitmapDecoder.prepareDirectory(ChatHistoryActivity.CHAT_DIRECTORY);
                    if (route) {
                        AppPreferences.getInstance().setHotelsWithActiveChatExist(2);
                    } else {
                        AppPreferences.getInstance().setHotelsWithActiveChatExist(3);
                    }
                } else {
                    AppData.getInstance().stopChatDataUpdate();
                    AppPreferences.getInstance().setHotelsWithActiveChatExist(1);
                }
                boolean statusChanged = beforeHotelStatus > 0 && beforeHotelStatus != AppPreferences.getInstance().getHotelsWithActiveChatExist();

            // "from" is normally a Long in milliseconds. If it arrives as an Integer it is taken
            // as seconds and scaled, so 5 becomes 5000. A missing value stores 0, which makes the
            // next fetch a full one. Any other type throws out of this method, and call() then
            // returns "2".
            Long lastDateLong;
            try {
                lastDateLong = (Long) syncResult.get("from");
            } catch (ClassCastException nfe) {
                Integer intVal = (Integer) syncResult.get("from");
                lastDateLong = intVal != null ? (long) intVal * 1000L : null;
            }
            if (lastDateLong != null) {
                AppPreferences.getInstance().setChatLastDateGetMessages(lastDateLong);
            } else {
                AppPreferences.getInstance().setChatLastDateGetMessages(0);
            }

                // General rooms are always inserted or updated with name and public key. A private
                // room is stored only when its owner's user record already exists, which is why
                // users are applied first.
                ArrayList<LinkedHashMap> roomsList = (ArrayList<LinkedHashMap>) syncResult.get("rooms");
                if (roomsList != null && !roomsList.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();
                    for (LinkedHashMap roomMap : roomsList) {
                        try {
                            String id = (String) roomMap.get("id");
                            String name = (String) roomMap.get("name");
                            Boolean general = (Boolean) roomMap.get("general");
                            Long dateCreated = (Long) roomMap.get("dateCreated");
                            String ownerId = (String) roomMap.get("ownerId");
                            String hotelId = (String) roomMap.get("hotelId");
                            String publicKey = (String) roomMap.get("publicKey");

                            ChatRoom room = new ChatRoom();
                            room.setId(id);
                            if (name != null && !name.equals("null")) {
                                room.setName(name);
                            }
                            // A missing general flag counts as a private room.
                            room.setGeneral(general != null && general ? "true" : "false");
                            room.setDateCreated(dateCreated);
                            room.setOwnerId(ownerId);
                            room.setHotelId(hotelId);

                            if (publicKey != null) {
                                room.setPublicKey(publicKey);
                            }

                            if (room.isGeneral().equals("true")) {
                                chatDb.insertChatRoomIfNotExistOrChangeNameAndPublicKey(room);
                            } else {
                                ChatUserInfo owner = chatDb.getChatUserById(ownerId);
                                if (owner != null) {
                                    chatDb.insertChatRoomIfNotExistOrChangeNameAndPublicKey(room);
                                }
                            }
                        } catch (Exception exc) {
                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                        }
                    }
                }
                // Memberships carry room keys sealed to the member's public key. Rows for unknown
                // rooms are skipped, and for general rooms only the own row is used. Rows of other
                // members replace the local row, either with their sealed key or with "false" and
                // no key when the server has none. If no own user record exists, user.getId()
                // throws, and each row is only logged.
                ArrayList<LinkedHashMap> roomUsersList = (ArrayList<LinkedHashMap>) syncResult.get("roomUsers");

                if (roomUsersList != null && !roomUsersList.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();
                    ChatUserInfo user = chatDb.getChatUserById(null);
                    for (LinkedHashMap roomUserMap : roomUsersList) {
                        String roomId = null;
                        String userId = null;
                        String hotelId = null;
                        try {
                            roomId = (String) roomUserMap.get("roomId");
                            userId = (String) roomUserMap.get("userId");
                            hotelId = (String) roomUserMap.get("hotelId");
                            String roomPrivateKey = (String) roomUserMap.get("roomPrivateKey");

                            ChatRoom room = chatDb.getChatRoomById(roomId);
                            if (room == null) {
                                continue;
                            }
                            boolean isGeneral = room.isGeneral().equals("true");
                            if (isGeneral && !user.getId().equals(userId)) {
                                continue;
                            }
                            boolean forMe = user.getId().equals(userId);
                            if (!forMe) {
                                chatDb.deleteRoomUserEntry(roomId, userId);
                                if (roomPrivateKey != null && !roomPrivateKey.isEmpty() && !roomPrivateKey.equals("null")) {
                                    chatDb.insertChatRoomUserIfNotExist(roomId, userId, hotelId, lastDateLong, null, roomPrivateKey);
                                } else {
                                    chatDb.insertChatRoomUserIfNotExist(roomId, userId, hotelId, lastDateLong, "false", null);
                                }
                                continue;
                            }

                            // The own row came without a room key. For a private room owned by
                            // this user that has a public key, the room key held on this device is
                            // re-sealed to the own public key. If no key is held, a counter runs
                            // until the room gets a new key pair. For any other room the row is
                            // reset with "false" and no key.
                            if (roomPrivateKey == null || roomPrivateKey.isEmpty() || roomPrivateKey.equals("null")) {
                                if (room.isGeneral().equals("false") && room.getPublicKey() != null
                                        && room.getOwnerId() != null && room.getOwnerId().equals(user.getId())) {
                                    Map<String, String> keys = AppPreferences.getInstance().getJsonMap("cipherKeys");
                                    String pk = keys.get(roomId);
                                    if (pk == null) {
                                        // without a stored room key the room gets a new key pair after more than 10 attempts
                                        String is = roomId + userId;
                                        // For example, the first reply without a key stores 1 and
                                        // each later one increments it. The eleventh reply reaches
                                        // 11 and triggers resetRoomKey, after which the counter is
                                        // removed so a new count can start.
                                        if (getRetryCounters().get(is) == null) {
                                            getRetryCounters().put(is, new AtomicInteger(1));
                                        } else {
                                            int rr = ((AtomicInteger) getRetryCounters().get(is)).incrementAndGet();
                                            if (rr > 10) {
                                                resetRoomKey(room, user, lastDateLong);
                                                getRetryCounters().remove(is);
                                            }
                                        }
                                    } else {
                                        // The key pair check is asserted. On success, the room
                                        // secret key is sealed to the own public key and stored as
                                        // the own row. Any exception or assertion failure instead
                                        // gives the room a new key pair through resetRoomKey.
                                        boolean needNewKeys = false;
                                        try {
                                            byte[] theirPublic = Base64.decode(room.getPublicKey(), Base64.NO_WRAP);
                                            byte[] mySecret = Base64.decode(pk, Base64.NO_WRAP);
                                            Assert.assertTrue(nativeData.cryptoBoxKeypair(theirPublic, mySecret));
                                            byte[] pc = Base64.decode(user.getDescription(), Base64.NO_WRAP);
                                            byte[] c2 = new byte[mySecret.length + 48];
                                            boolean r = nativeData.cryptoBoxSeal(c2, mySecret, (long) mySecret.length, pc);
                                            Assert.assertTrue(r);
                                            String key = Base64.encodeToString(c2, Base64.NO_WRAP);
                                            chatDb.deleteRoomUserEntry(roomId, userId);
                                            chatDb.insertChatRoomUserIfNotExist(roomId, userId, room.getHotelId(), lastDateLong, "false", key);
                                        } catch (Exception | Error exc) {
                                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                                            needNewKeys = true;
                                        }
                                        if (needNewKeys) {
                                            resetRoomKey(room, user, lastDateLong);
                                        }
                                    }
                                } else {
                                    chatDb.deleteRoomUserEntry(roomId, userId);
                                    chatDb.insertChatRoomUserIfNotExist(roomId, userId, hotelId, lastDateLong, "false", null);
                                }
                            } else {
                                // The own row brought a sealed room key. The retry counter is
                                // cleared, the key is opened with the own key pair, and the stored
                                // room key is replaced if it differs. A changed key for a general
                                // room also sets statusChanged. A failed open raises
                                // AssertionError, which the catch below handles by resetting the
                                // row to "false" with no key.
                                String is = roomId + userId;
                                getRetryCounters().remove(is);
                                String pk = user.getDescription();
                                String sk = AppPreferences.getInstance().getChatPrivateKey();
                                byte[] publicKeyUser = Base64.decode(pk, Base64.NO_WRAP);
                                byte[] secretKeyUser = Base64.decode(sk, Base64.NO_WRAP);
                                byte[] ciphertext = Base64.decode(roomPrivateKey, Base64.NO_WRAP);
                                // The 48-byte sealed-box overhead means an 80-byte sealed key
                                // opens to a 32-byte room secret key.
                                byte[] decryptedKey = new byte[ciphertext.length - 48];
                                boolean r = nativeData.cryptoBoxSealOpen(decryptedKey, ciphertext, ciphertext.length,
                                        publicKeyUser, secretKeyUser);
                                Assert.assertTrue(r);
                                String ab = Base64.encodeToString(decryptedKey, Base64.NO_WRAP);
                                Map<String, String> keys = AppPreferences.getInstance().getJsonMap("cipherKeys");
                                String curr = keys.get(roomId);
                                if (curr == null || !curr.equals(ab)) {
                                    keys.put(roomId, ab);
                                    AppPreferences.getInstance().putJsonMap(keys, "cipherKeys");
                                    if (room.isGeneral().equals("true")) {
                                        statusChanged = true;
                                    }
                                }
                                // Own rows of general rooms are deleted once the key is saved; for
                                // private rooms the sealed key is kept in the row.
                                if (!room.isGeneral().equals("false")) {
                                    chatDb.deleteRoomUserEntry(roomId, userId);
                                } else {
                                    chatDb.insertChatRoomUserIfNotExist(roomId, userId, hotelId, lastDateLong, null, roomPrivateKey);
                                }
                            }
                        } catch (Exception exc) {
                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                        } catch (Error err) {
                            chatDb.deleteRoomUserEntry(roomId, userId);
                            chatDb.insertChatRoomUserIfNotExist(roomId, userId, hotelId, lastDateLong, "false", null);
                        }
                    }
                }

                // Listeners get a single event for a hotel status change or a changed general room
                // key, sent after all memberships are applied.
                if (statusChanged) {
                    ControllerRegistry cc = ControllerRegistry.getInstance();
                    if (cc != null && cc.getNavigationManager() != null) {
                        ((NavigationManager) cc.getNavigationManager()).notifyEvent("roomPrivateKeyOrHotelsChanged");
                    }
                }

                // Runs after memberships, so rows of other members just written without a key can
                // get one before messages are read.
                reencryptPrivateRoomUsers();
                ArrayList<LinkedHashMap> messagesList = (ArrayList<LinkedHashMap>) syncResult.get("messages");
                if (messagesList != null && !messagesList.isEmpty()) {
                    ChatDB chatDb = ChatDB.getInstance();
                    // myId is still null here unless this reply inserted the own user.
                    if (myId == null) {
                        ChatUserInfo userMe = chatDb.getChatUserById(null);
                        if (userMe != null) {
                            myId = userMe.getId();
                        }
                    }
                    boolean newMessagesArrived = false;
                    for (LinkedHashMap messageMap : messagesList) {
                        try {
                            String roomId = (String) messageMap.get("roomId");
                            ChatRoom room = chatDb.getChatRoomById(roomId);
                            // A message for an unknown room throws here, before its id is recorded
                            // as seen, so it can still be imported from a later reply.
                            String publicKey = room.getPublicKey();
                            Map<String, String> keys = AppPreferences.getInstance().getJsonMap("cipherKeys");
                            String roomPrivateKey = keys.get(roomId);
                            boolean decipherable = roomPrivateKey != null && publicKey != null;
                            String senderId = (String) messageMap.get("senderId");
                            // After the first sync (stored time above 0), messages sent by this
                            // user are skipped, and so are all messages when the own id is
                            // unknown. On a full fetch with stored time 0 they are imported too.
                            if (GetMessagesTask.lastSyncTime > 0 && (myId == null || myId.equals(senderId))) {
                                continue;
                            }
                            String messageId = (String) messageMap.get("id");
                            // The id is recorded before the rest of the message is parsed. A
                            // message that fails later in this loop is therefore not retried while
                            // its id stays within the 200-entry window.
                            if (getSeenMessageIds() != null) {
                                if (getSeenMessageIds().contains(messageId)) {
                                    continue;
                                }
                                getSeenMessageIds().add(messageId);
                            }
                            Long dateCreatedLong = (Long) messageMap.get("dateCreated");
                            Long dateReceivedLong = (Long) messageMap.get("dateReceived");
                            String content = (String) messageMap.get("content");
                            String type = (String) messageMap.get("type");
                            Integer duration = (Integer) messageMap.get("duration");
                            String hotelId = (String) messageMap.get("hotelId");

                            ChatMessage chatMessage = new ChatMessage();
                            chatMessage.setId(messageId);
                            chatMessage.setRoomId(roomId);
                            chatMessage.setSenderId(senderId);
                            if (duration != null) {
                                chatMessage.setDuration(duration);
                            }
                            // Only TEXT content is encrypted; other types are stored as sent, and
                            // a missing type throws and skips the message. TEXT is opened with the
                            // room key pair when both keys are known and flagged "yes". Otherwise
                            // the ciphertext is kept as is and flagged "no".
                            if (!type.equals("TEXT")) {
                                chatMessage.setContent(content);
                            } else {
                                if (decipherable) {
                                    byte[] publicKeyRoom = Base64.decode(publicKey, Base64.NO_WRAP);
                                    byte[] secretKeyRoom = Base64.decode(roomPrivateKey, Base64.NO_WRAP);
                                    byte[] encryptedContent = Base64.decode(content, Base64.NO_WRAP);
                                    // With the same 48-byte overhead, 60 bytes of ciphertext hold
                                    // 12 bytes of UTF-8 text.
                                    byte[] decipheredContent = new byte[encryptedContent.length - 48];
                                    boolean r = nativeData.cryptoBoxSealOpen(decipheredContent, encryptedContent,
                                            encryptedContent.length, publicKeyRoom, secretKeyRoom);
                                    Assert.assertTrue(r);
                                    String str = new String(decipheredContent, StandardCharsets.UTF_8);
                                    chatMessage.setContent(str);
                                    chatMessage.setMediaFlag("yes");
                                } else {
                                    chatMessage.setContent(content);
                                    chatMessage.setMediaFlag("no");
                                }
                            }
                            chatMessage.setType(type);
                            chatMessage.setDateCreated(dateCreatedLong);
                            chatMessage.setDateReceived(dateReceivedLong);
                            chatMessage.setDateSynced(dateReceivedLong);
                            chatMessage.setHotelId(hotelId);

                            // Own messages are marked own, and own non-TEXT ones are also marked
                            // media; all others are marked incoming.
                            if (myId != null && myId.equals(senderId)) {
                                chatMessage.markOwn();
                                if (!type.equals("TEXT")) {
                                    chatMessage.markMedia();
                                }
                            } else {
                                chatMessage.markIncoming();
                            }

                            // The flag and newMessagesArrived are set only after a successful
                            // insert, so a single "newMessage" event follows the loop.
                            chatDb.insertMessage(chatMessage, true);
                            if (atomicBoolean != null) {
                                atomicBoolean.set(true);
                            }
                            newMessagesArrived = true;
                        } catch (Exception | Error exc) {
                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                        }
                    }
                    if (newMessagesArrived) {
                        ControllerRegistry cc = ControllerRegistry.getInstance();
                        if (cc != null && cc.getNavigationManager() != null) {
                            ((NavigationManager) cc.getNavigationManager()).notifyEvent("newMessage");
                        }
                    }
                }
                // When hotel data arrived, ChatDB.cleanWrongRooms runs, followed by a pass over
                // stored messages still waiting for decryption, which may now open with keys saved
                // above.
                if (hotelsRoute) {
                    ChatDB.getInstance().cleanWrongRooms();
                    decryptPendingEntries();
                }
                return route;
            } // end synchronized(ChatDB.MONITOR)
        } // end processSyncResponse


        /**
         * Gives a private room a new key pair and makes it readable by the given user. The room's
         * public key is replaced first. The new secret key is then sealed to the user's public
         * key, written as the user's row dated curr, and saved in "cipherKeys". If sealing fails,
         * or generateKeyPair does not return exactly two strings, the user's row is rewritten with
         * "false" and no key.
         */
        public static void resetRoomKey(ChatRoom room, ChatUserInfo user, long curr) {
            Map<String, String> keys = AppPreferences.instance.getJsonMap("cipherKeys");
            ChatDB chatDb = ChatDB.getInstance();
            // Index 0 is used as the room public key and index 1 as its secret key.
            String[] keyPairStr = ChatHistoryActivity.generateKeyPair();
            if (keyPairStr != null && keyPairStr.length == 2) {
                boolean exc = false;
                Box.Native nativeData = AGApplication.lazySodium;
                // The room's public key is changed before the sealing below, so it stays changed
                // even if that sealing fails.
                chatDb.changeChatRoomPublicKey(room.id, keyPairStr[0], "false");
                try {
                    byte[] sk = Base64.decode(keyPairStr[1], Base64.NO_WRAP);
                    byte[] pk = Base64.decode(user.description, Base64.NO_WRAP);
                    byte[] c2 = new byte[sk.length + 48];
                    boolean r = nativeData.cryptoBoxSeal(c2, sk, (long) sk.length, pk);
                    Assert.assertTrue(r);
                    String keyForUserPlus = Base64.encodeToString(c2, Base64.NO_WRAP);
                    chatDb.deleteRoomUserEntry(room.id, user.id);
                    chatDb.insertChatRoomUserIfNotExist(room.id, user.id, room.hotelId, curr, "false", keyForUserPlus);
                    keys.put(room.id, keyPairStr[1]);
                    AppPreferences.instance.putJsonMap(keys, "cipherKeys");
                } catch (Exception | Error exc2) {
                    Logger2.logException("HttpUtility", "Exception!!!", exc2);
                    exc = true;
                }
                if (exc) {
                    keys.remove(room.id);
                    chatDb.deleteRoomUserEntry(room.id, user.id);
                    chatDb.insertChatRoomUserIfNotExist(room.id, user.id, room.hotelId, curr, "false", null);
                }
            } else {
                chatDb.deleteRoomUserEntry(room.id, user.id);
                chatDb.insertChatRoomUserIfNotExist(room.id, user.id, room.hotelId, curr, "false", null);
            }
        }

    }


    /**
     * Uploads local chat changes. The constructor builds the whole JSON body at once under
     * ChatDB.MONITOR. call() sends it, marks what it contained as sent, and then uploads media
     * files. A task built with nothing pending skips the upload step.
     */
    public static final class SendMessagesTask implements Callable<Boolean> {
        public final String requestJson;
        public final List<ChatMessage> entriesToSend;
        /**
         * Becomes true as soon as any message, room, room user or user is written to the body, and
         * is cleared if building the body throws. call() uploads only when it is true.
         */
        public final AtomicBoolean uploadPending = new AtomicBoolean(false);

        /**
         * A null list means every message not yet sent is taken from the database. A given list is
         * also kept, so call() later uploads media for just those messages. Each message has its
         * own try, and a failure there is logged without stopping the others.
         */
        public SendMessagesTask(List<ChatMessage> entriesToSend) {

            StringBuilder sb = new StringBuilder();
            ChatDB chatDb = ChatDB.getInstance();
            Box.Native nativeData = AGApplication.lazySodium;
            synchronized (ChatDB.MONITOR) {
                try {
                    sb.append("{");
                    List<ChatMessage> entries;
                    if (entriesToSend == null) {
                        entries = chatDb.getChatEntriesNotSent(false);
                    } else {
                        entries = entriesToSend;
                    }
                    sb.append("\"messages\": [");
                    int i = 0;
                    for (ChatMessage entry : entries) {
                        try {
                            if (i > 0) {
                                sb.append(",");
                            }
                            sb.append("{");
                            sb.append("\"id\":");
                            sb.append(jsonString(entry.id));
                            sb.append(",");
                            sb.append("\"roomId\":");
                            sb.append(jsonString(entry.roomId));
                            sb.append(",");
                            sb.append("\"senderId\":");
                            sb.append(jsonString(entry.senderId));
                            sb.append(",");
                            sb.append("\"type\":");
                            sb.append(jsonString(entry.type));
                            sb.append(",");
                            // Duration is sent as a quoted text value from getDurationText, not as
                            // a number.
                            if (entry.duration != null) {
                                sb.append("\"duration\":");
                                sb.append(jsonString(entry.getDurationText()));
                                sb.append(",");
                            }
                            sb.append("\"dateCreated\":");
                            sb.append(entry.getDateCreated());
                            sb.append(",");
                            sb.append("\"content\":");
                            // TEXT messages are sealed to the room's public key here, at build
                            // time, so 5 bytes of UTF-8 become 53 bytes of ciphertext, sent in
                            // Base64. Other types send their text as is.
                            if (entry.getType().equals("TEXT")) {
                                //если новый сообщение, пытаемся поставить шифрация здесь
                                ChatRoom room = chatDb.getChatRoomById(entry.getRoomId());
                                byte[] pk = Base64.decode(room.getPublicKey(), Base64.NO_WRAP);
                                byte[] message = entry.getText().getBytes(StandardCharsets.UTF_8);
                                byte[] messageEncrypted = new byte[message.length + 48];
                                boolean r = nativeData.cryptoBoxSeal(messageEncrypted, message, message.length, pk);
                                Assert.assertTrue(r);
                                sb.append(jsonString(Base64.encodeToString(messageEncrypted, Base64.NO_WRAP)));
                            } else {
                                sb.append(jsonString(entry.getText()));
                            }
                            sb.append("}");
                            i++;
                            uploadPending.set(true);
                        } catch (Exception | Error exc) {
                            Logger2.logException("HttpUtility", "Exception!!!", exc);
                        }
                    }
                    sb.append("],");
                    // rooms not sent
                    ArrayList<ChatRoom> rooms = new ArrayList();
                    // Rooms are sent only when an own user record exists, since the rooms
                    // collected are those not yet sent for that owner.
                    ChatUserInfo owner = chatDb.getChatUserById(null);
                    if (owner != null) {
                        rooms = chatDb.getChatRoomsNotSent(owner.id);
                    }
                    sb.append("\"rooms\": [");
                    int i1 = 0;
                    for (ChatRoom room : rooms) {
                        if (i1 > 0) {
                            sb.append(",");
                        }
                        sb.append("{");
                        sb.append("\"id\":");
                        sb.append(jsonString(room.id));
                        sb.append(",");
                        sb.append("\"name\":");
                        sb.append(jsonString(room.name));
                        sb.append(",");
                        sb.append("\"dateCreated\":");
                        sb.append(room.createdAt);
                        sb.append(",");
                        sb.append("\"ownerId\":");
                        sb.append(jsonString(room.getOwnerId()));
                        sb.append(",");
                        if (room.getPublicKey() != null) {
                            sb.append("\"publicKey\":");
                            sb.append(jsonString(room.getPublicKey()));
                            sb.append(",");
                        }
                        sb.append("\"hotelId\":");
                        sb.append(jsonString(room.getHotelId()));
                        sb.append("}");
                        i1++;
                        uploadPending.set(true);
                    }
                    sb.append("],");

                    // roomUsers not sent
                    ArrayList<ChatRoomUser2> roomUsers = chatDb.getRoomUsersNotSent();
                    sb.append("\"roomUsers\": [");
                    int i2 = 0;
                    for (ChatRoomUser2 ru : roomUsers) {
                        if (i2 > 0) {
                            sb.append(",");
                        }
                        sb.append("{");
                        sb.append("\"roomId\":");
                        sb.append(jsonString(ru.getRoomId()));
                        sb.append(",");
                        sb.append("\"userId\":");
                        sb.append(jsonString(ru.getUserId()));
                        sb.append(",");
                        sb.append("\"hotelId\":");
                        sb.append(jsonString(ru.getHotelId()));
                        sb.append(",");
                        // The room key field is left out when the row holds none, as for rows
                        // written with "false" and no key.
                        if (ru.getRoomPrivateKey() != null) {
                            sb.append("\"roomPrivateKey\":");
                            sb.append(jsonString(ru.getRoomPrivateKey()));
                            sb.append(",");
                        }
                        sb.append("\"dateAdded\":");
                        sb.append(ru.getDateAdded().getTime());
                        sb.append("}");
                        i2++;
                        uploadPending.set(true);
                    }
                    sb.append("],");
                    // users not sent

                    ArrayList<ChatUserInfo> users = new ArrayList();
                    // The own user record is included whenever anything else is pending, or on its
                    // own when its enabledFlag is "false". Adding it sets the pending flag too.
                    if ((owner != null) && (uploadPending.get()||owner.enabledFlag.equals("false"))) {
                        users.add(owner);

                    }

                    sb.append("\"users\": [");
                    for (ChatUserInfo ur : users) {
                            sb.append("{");
                            sb.append("\"id\":");
                            sb.append(jsonString(ur.getId()));
                            sb.append(",");
                            sb.append("\"nickName\":");
                            sb.append(jsonString(ur.getName()));
                            sb.append(",");
                            // Name fields stored in the url, photo and token slots are sent only
                            // for the own user, which is the only user this list can hold.
                            if ((owner!= null) && (owner.getId().equals(ur.getId()))) {
                                sb.append("\"firstName\":");
                                sb.append(jsonString(ur.getUrl()));
                                sb.append(",");
                                sb.append("\"lastName\":");
                                sb.append(jsonString(ur.getPhoto()));
                                sb.append(",");
                                sb.append("\"companyName\":");
                                sb.append(jsonString(ur.getToken()));
                                sb.append(",");
                            }
                            if (ur.getDescription() != null) {
                                sb.append("\"publicKey\":");
                                sb.append(jsonString(ur.getDescription()));
                                sb.append(",");
                            }
                            sb.append("\"dateCreated\":");
                            sb.append(ur.getTimestamp());

                            sb.append("}");
                            uploadPending.set(true);
                    }
                    sb.append("]");
                    sb.append("}");
                } catch (Exception exc) {
                    Logger2.logException("HttpUtility", "Exception!!!", exc);
                    uploadPending.set(false);
                }
            }
            // The body is kept even after a failure, but then the pending flag is false and call()
            // does not send it.
            requestJson = sb.toString();

            this.entriesToSend = entriesToSend;
        }

        @Override
        public Boolean call() {
            synchronized (sendLock) {
                sendInProgress = true;
                try {
                    ChatDB chatDb = ChatDB.getInstance();

                    // шлём данные, если что-то не отправлено.
                    if (uploadPending.get()) {
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        ResponseHolder response = HttpRequestHelper.sendHttpRequestForContact(
                                "https://chat-api.example/rest/chat/sendMessages", requestJson, ResponseData.class, false);
                        // Any response code in the holder is treated as a failure, and nothing is
                        // marked sent.
                        if (response == null || response.getResponseCode() != null) {
                            Logger2.logError("HttpUtility",
                                    "Exception!!! Failed to send chat data to server! \n" + requestJson + "\nResponse code = "
                                            + (response != null ? response.getResponseCode() : null));
                            return false;
                        }
                        // Marks only what this body contained, so items stored after the task was
                        // built stay unsent.
                        markUploadedFromJson(requestJson);
                    }

                    // Re-reading each entry gives its current media flags rather than those in the
                    // list passed in. An upload is considered only for non-TEXT entries whose
                    // media flag is "true" and whose media sent flag is "false".
                    if (entriesToSend != null) {
                        for (ChatMessage chatMessage : entriesToSend) {
                            ChatMessage entry = chatDb.getChatEntryById(chatMessage.id);
                            if ((entry != null) &&
                                    (!entry.type.equals("TEXT")) &&
                                    (entry.mediaFlag != null && entry.mediaFlag.equals("true") &&
                                            entry.mediaSent != null && entry.mediaSent.equals("false"))) {
                                try {
                                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                                    String url;
                                    // The profile id is appended to the check URL only when one is
                                    // known.
                                    if (AppPreferences.instance.getChatProfileId() != null) {
                                        url = "https://chat-api.example/rest/chat/checkupload/" + entry.id + "/" + AppPreferences.instance.getChatProfileId();
                                    } else {
                                        url = "https://chat-api.example/rest/chat/checkupload/" + entry.id;
                                    }
                                    String result = HttpRequestHelper.checkEntryWasUploadedRequest(url);
                                    JSONObject rootJSON = new JSONObject(result);
                                    // The server reports whether it still needs the file, and when
                                    // it does not, the entry is marked sent without uploading. A
                                    // null multipart reply skips the marking, leaving the entry
                                    // for a later attempt.
                                    boolean mustUpload = rootJSON.getBoolean("result");
                                    if (mustUpload) {
                                        ResponseData data = HttpRequestHelper.sendPostRequestWithMultipart(entry);
                                        if (data == null) {
                                            continue;
                                        }
                                    }
                                    chatDb.setMessageMediaIsSent(entry.id, "true");
                                } catch (Exception exc) {
                                    Logger2.logException("HttpUtility", "Exception!!!", exc);
                                }
                            }
                        }
                    } else {
                        // Without a given list, the database supplies the messages to check, under
                        // the same media rules as above.
                        ArrayList<ChatMessage> entries = chatDb.getChatEntriesNotSent(true);
                        for (ChatMessage entry : entries) {
                            if ((entry != null) &&
                                    (!entry.type.equals("TEXT")) &&
                                    (entry.mediaFlag != null && entry.mediaFlag.equals("true") &&
                                            entry.mediaSent != null && entry.mediaSent.equals("false"))) {
                                try {
                                    HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                                    String url;
                                    if (AppPreferences.instance.getChatProfileId() != null) {
                                        url = "https://chat-api.example/rest/chat/checkupload/" + entry.id + "/" + AppPreferences.instance.getChatProfileId();
                                    } else {
                                        url = "https://chat-api.example/rest/chat/checkupload/" + entry.id;
                                    }
                                    String result = HttpRequestHelper.checkEntryWasUploadedRequest(url);
                                    JSONObject rootJSON = new JSONObject(result);
                                    boolean mustUpload = rootJSON.getBoolean("result");
                                    if (mustUpload) {
                                        ResponseData data = HttpRequestHelper.sendPostRequestWithMultipart(entry);
                                        if (data == null) {
                                            continue;
                                        }
                                    }
                                    chatDb.setMessageMediaIsSent(entry.id, "true");
                                } catch (Exception exc) {
                                    Logger2.logException("HttpUtility", "Exception!!!", exc);
                                }
                            }
                        }
                    }
                } catch (Exception exc) {
                    Logger2.logException("HttpUtility", "Exception!!!", exc);
                    return false;
                } finally {
                    sendInProgress = false;
                }
                return true;
            }
        }

        /**
         * Parses the body that was sent and marks each listed message, room, room user and user as
         * sent. Missing arrays or ids throw JSONException, which call() catches and reports as
         * false. Rows marked before the failure stay marked.
         */
        public static void markUploadedFromJson(String json) throws Exception {
            ChatDB chatDb = ChatDB.getInstance();
            JSONObject rootJSON = new JSONObject(json);
            JSONArray messages = rootJSON.getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject msgJSONObject = messages.getJSONObject(i);
                String entryId = msgJSONObject.getString("id");
                chatDb.setMessageIsSent(entryId, "true");
            }
            JSONArray rooms = rootJSON.getJSONArray("rooms");
            for (int i = 0; i < rooms.length(); i++) {
                JSONObject roomJSONObject = rooms.getJSONObject(i);
                String roomId = roomJSONObject.getString("id");
                chatDb.setRoomIsSent(roomId, "true");
            }
            JSONArray roomUsers = rootJSON.getJSONArray("roomUsers");
            for (int i = 0; i < roomUsers.length(); i++) {
                JSONObject roomUserJSONObject = roomUsers.getJSONObject(i);
                String roomId = roomUserJSONObject.getString("roomId");
                String userId = roomUserJSONObject.getString("userId");
                chatDb.setRoomUserIsSent(roomId, userId, "true");
            }
            JSONArray users = rootJSON.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                JSONObject userJSONObject = users.getJSONObject(i);
                String userId = userJSONObject.getString("id");
                chatDb.setUserIsSent(userId, "true");
            }
        }
    }

    /**
     * Registers the push token for a chat user on a new background thread. Returns without work if
     * either the stored token or the chat id is null. Each call starts its own HandlerThread and
     * posts one ChatTaskRunnable carrying the id, the token and the value 2.
     */
    public static void subscribeToken(String chatId) {
        String currentToken = AppPreferences.instance.getStringPreference("current_firebase_token");
        if((currentToken == null) || (chatId==null)) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread("subscribeThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new ChatTaskRunnable(chatId, currentToken, 2));
    }

    /**
     * Returns the shared static counter map itself, so changes go to the same map every sync uses.
     */
    public static Map getRetryCounters(){
        return retryCounters;
    }

    /**
     * Returns the live bounded id set described on its field.
     */
    public static Set getSeenMessageIds() {
        return seenMessageIds;
    }

    /**
     * Quotes any value as a JSON string, so null becomes the quoted text "null", which the sync
     * code treats as absent on the way back. Numbers passed here also end up as strings.
     */
    private static String jsonString(Object value) {
        return JSONObject.quote(String.valueOf(value));
    }
}
