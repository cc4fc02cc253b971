/*
 * Lets the user pick a room to add a given user to. onCreate reads the extras and closes the
 * screen when userId or the room is missing. It builds one list item for each room of that room's
 * hotel owned by the user from getChatUserById(null), skipping rooms named in the member list. The
 * adapter gets this activity as its ViewTextCallback, and onViewTextChosen creates the membership,
 * starts a background upload when syncing is allowed and closes the screen.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;

import app.callbacks.TaskRunnable2;
import app.state.AppState;

import java.util.ArrayList;
import java.util.UUID;

/**
 * Lists the rooms of the current room's hotel that this user owns and that the chosen user is not
 * a member of yet; choosing one adds that user: the room key is sealed to the user's public key,
 * stored as a new room member and sent with the next upload. Extras: userId, roomId, userName,
 * chatRoomsIdsWhereThisUserIsAlreadyMember (comma-separated room ids).
 */
public class ChatRoomsListActivity extends AGActionBarActivity implements ViewTextCallback {

    public ChatDB chatDb;
    public String userId;
    public String roomId;
    public String userName;
    public String memberRoomIds;
    public ChatRoom chatRoom;
    public RecyclerView recyclerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_rooms_list);
        chatDb = ChatDB.getInstance();

        Bundle b = getIntent().getExtras();
        if (b != null) {
            userId = b.getString("userId");
            roomId = b.getString("roomId");
            userName = b.getString("userName");
            // Defaults to an empty string, so when this extra is absent no room is skipped.
            memberRoomIds = b.getString("chatRoomsIdsWhereThisUserIsAlreadyMember", "");
        }
        chatRoom = roomId == null ? null : chatDb.getChatRoomById(roomId);
        // Returning right after finish keeps the rest of onCreate from running without a user or
        // room.
        if (userId == null || chatRoom == null) {
            finish();
            return;
        }

        TextView title = findViewById(R.id.title_TV);
        title.setText(String.format(getString(R.string.chat_add_user_to_room), userName == null ? "" : userName));

        recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        ArrayList<ChatStartActivity.ChatListItem> items = new ArrayList<>();
        ChatUserInfo me = chatDb.getChatUserById(null);
        for (ChatRoom room : chatDb.getChatRoomsByHotelIdAndOwnerId(chatRoom.hotelId, me.id)) {
            // The test is String.contains on the whole comma-separated string: for "r1,r2", a room
            // with id "r2" is skipped.
            if (memberRoomIds != null && memberRoomIds.contains(room.id)) {
                continue;
            }
            ChatStartActivity.ChatListItem item = new ChatStartActivity.ChatListItem();
            item.itemId = room.id;
            item.title = chatDb.calculateChatName(room.id);
            items.add(item);
        }
        TextView empty = findViewById(R.id.no_records_found_TV);
        // The empty-state text shows only when no room is left after filtering.
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        recyclerView.setAdapter(new ChatStartActivity.ChatListAdapter(this, items, R.layout.item_chat_hotel,
                AGActionBarActivity.screenSize, 0, 0));
    }

    @Override
    public void onViewTextChosen(View view, String chosenRoomId) {
        if (chosenRoomId == null) {
            return;
        }
        try {
            // If getChatRoomById yields null, reading hotelId throws and lands in the catch below,
            // so no member is added.
            ChatRoom room = chatDb.getChatRoomById(chosenRoomId);
            ChatRoomUser2 member = new ChatRoomUser2();
            member.roomId(chosenRoomId);
            member.userId(userId);
            member.setHotelId(room.hotelId);
            ChatSyncHelper.GetMessagesTask.reencryptRoomUser(member);
            if (AppState.canSync()) {
                HandlerThread thread = new HandlerThread(UUID.randomUUID() + "_sendRoomMember");
                thread.start();
                // Uses the same upload mode 2 as the room profile screen, on a fresh thread named
                // after a random UUID.
                new Handler(thread.getLooper()).post(new TaskRunnable2(thread, 2));
            }
            showToast(getString(R.string.chat_user_added));
            finish();
        } catch (Exception e) {
            // Any failure shows the generic error and keeps the screen open for another choice.
            showToast(getString(R.string.something_went_wrong));
        }
    }
}
