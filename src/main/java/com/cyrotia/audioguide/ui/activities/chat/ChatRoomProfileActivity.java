/*
 * Shows one chat room's profile and lets its owner delete it. onCreate resolves the room from the
 * roomId extra, fills in the name, hotel and member count, and shows the delete button only for
 * the owner of a non-public room. deleteRoom removes the room from ChatDB and its key from
 * preferences. It then starts an upload on a background thread when syncing is allowed and closes
 * the screen.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;

import app.callbacks.TaskRunnable2;
import app.settings.AppPreferences;
import app.state.AppState;

import java.util.Map;
import java.util.UUID;

/**
 * Profile of a chat room (extra roomId): its name, hotel and number of members. The owner of a
 * private room can delete it here; the room row and its key go, and pending changes are sent.
 */
public class ChatRoomProfileActivity extends AGActionBarActivity {

    /** Mode of the pending-changes upload started from this screen (TaskRunnable2 case 2). */
    public static final int DEFAULT_VALUE2 = 2;

    public ChatDB chatDb;
    public String roomId;
    public ChatRoom chatRoom;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_room_profile);
        chatDb = ChatDB.getInstance();
        Bundle b = getIntent().getExtras();
        roomId = b == null ? null : b.getString("roomId");
        chatRoom = roomId == null ? null : chatDb.getChatRoomById(roomId);
        // The screen closes before any view is touched when the extras are missing, roomId is
        // missing or the room is not in the database.
        if (chatRoom == null) {
            finish();
            return;
        }

        TextView name = findViewById(R.id.profileNameTV);
        name.setText(chatDb.calculateChatName(roomId));
        TextView hotel = findViewById(R.id.itemDescription);
        ChatHotel chatHotel = chatDb.getChatHotelById(chatRoom.hotelId);
        hotel.setText(chatHotel == null || chatHotel.name == null ? "" : chatHotel.name);
        TextView members = findViewById(R.id.itemDate);
        members.setText(String.format(getString(R.string.chat_members_count), chatDb.getMembersNbr(roomId)));

        ChatUserInfo me = chatDb.getChatUserById(null);
        Button delete = findViewById(R.id.deleteButton);
        // isPublic is a string, and only the exact value "false" counts as private, so null or any
        // other value hides the button. Ownership compares the id of the user from
        // getChatUserById(null) with ownerId.
        boolean owner = me != null && me.id.equals(chatRoom.ownerId) && "false".equals(chatRoom.isPublic);
        delete.setVisibility(owner ? View.VISIBLE : View.GONE);
        delete.setOnClickListener(v -> deleteRoom());
    }

    public final void deleteRoom() {
        try {
            chatDb.deleteRoom(roomId);
            Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");
            cipherKeys.remove(roomId);
            AppPreferences.instance.putJsonMap(cipherKeys, "cipherKeys");
            if (AppState.canSync()) {
                // Each upload gets its own HandlerThread with a random name, and that thread is
                // handed to TaskRunnable2 together with mode 2.
                HandlerThread thread = new HandlerThread(UUID.randomUUID() + "_sendRoomChanges");
                thread.start();
                new Handler(thread.getLooper()).post(new TaskRunnable2(thread, DEFAULT_VALUE2));
            }
            finish();
        } catch (Exception e) {
            showToast(getString(R.string.something_went_wrong));
        }
    }
}
