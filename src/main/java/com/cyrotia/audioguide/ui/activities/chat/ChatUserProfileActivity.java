/*
 * Shows one chat user's profile and saves edits to it. onCreate chooses own-profile or other-user
 * mode and fills the inputs, from HotelInfoPreferences for the own profile and from the ChatDB
 * record for others. onStart lists the rooms the user belongs to and records their ids in
 * joinedRoomIds. showMenu later reads joinedRoomIds to decide whether to offer adding the user to
 * a room. save writes changed fields back to ChatDB and preferences. The own photo is one shared
 * file, CHAT_DIRECTORY/deviceId.jpg: startPhoto and the permission callback lead to launchCamera,
 * onActivityResult loads the file, and deletePhoto removes it.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import app.imageloader.BitmapDecoder;
import app.hotels.filter.MenuItemData;
import app.hotels.filter.ToolbarPopupMenu;
import app.settings.AppPreferences;
import app.state.AppState;
import app.call.webrtc.TaskRunnable;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import logging.Logger2;

import java.io.File;
import java.util.HashSet;
import java.util.Map;
import java.util.UUID;

/**
 * Implements its own click listener, so every room row inflated in onStart routes through onClick,
 * which reads the room id from the row's tag.
 */
public class ChatUserProfileActivity extends AGActionBarActivity implements View.OnClickListener {

    public ImageView photoView;
    public ImageButton recycleBin;
    public TextView membersGroupsTextView;
    public EditText firstNameInput;
    public EditText lastNameInput;
    public EditText companyNameInput;
    public EditText profileNameInput;
    public EditText customNameInput;
    /**
     * Self reference set in onCreate; used as the Context inside the anonymous popup listener, for
     * Glide and for the FileProvider lookup.
     */
    public ChatUserProfileActivity activity;
    public TextView profileNameTextView;
    public ToolbarPopupMenu popupMenu;

    /**
     * The record getChatUserById returns for a null id, compared by id against chatUser to tell
     * the own profile from someone else's in onStart and showMenu.
     */
    public ChatUserInfo myUser;
    /**
     * Set only when a chatRoomId extra was passed and found; its hotelId selects the room list in
     * onStart and the hotel of a newly created direct room.
     */
    public ChatRoom chatRoom;
    public ChatUserInfo chatUser;
    public ChatDB chatDb;
    /**
     * Comma-terminated ids of the rows onStart added, e.g. rooms r1 and r2 give "r1,r2,"; starts
     * as "" in onCreate and is also passed on to ChatRoomsListActivity.
     */
    public String joinedRoomIds;
    /**
     * From the hotelIdExtras extra; scopes the own-profile room list and the lookup of an existing
     * direct room.
     */
    public String hotelId;

    /**
     * Snapshots of the stored values taken in onCreate; save compares the inputs against them, and
     * a null snapshot forces a write.
     */
    public String originalProfileName;
    public String originalFirstName;
    public String originalLastName;
    public String originalCompanyName;
    public String originalCustomName;

    public static final int DEFAULT_VALUE4 = 0;

    @SuppressLint("UseCompatLoadingForDrawables")
    public void deletePhoto(View v) {
        try {
            String deviceId = AppState.getDeviceId();
            File file = new File(ChatHistoryActivity.CHAT_DIRECTORY + File.separator + deviceId + ".jpg");
            // A missing file is not treated as an error; the placeholder is shown either way.
            if (file.exists()) file.delete();
            Drawable drawable = getResources().getDrawable(R.drawable.user_silhouette_3);
            photoView.setImageDrawable(drawable);
            recycleBin.setVisibility(View.GONE);
        } catch (Exception e) {
            Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 5 is the one launchCamera uses; the camera wrote straight to the
        // EXTRA_OUTPUT file, so the image is reloaded from that same path rather than from the
        // returned intent.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            String deviceId = AppState.getDeviceId();
            com.bumptech.glide.Glide.with(activity).load(ChatHistoryActivity.CHAT_DIRECTORY + File.separator + deviceId + ".jpg").centerCrop().into(photoView);
            recycleBin.setVisibility(View.VISIBLE);
        } else if (resultCode != Activity.RESULT_CANCELED) {
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    @SuppressLint("NewApi")
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_user_profile);
        activity = this;
        // Both ids stay null when no extras are given, which leads to own-profile mode below.
        String chatUserId = null;
        String chatRoomId = null;
        photoView = (ImageView) findViewById(R.id.photo);
        recycleBin = (ImageButton) findViewById(R.id.recycle_bin);
        membersGroupsTextView = (TextView) findViewById(R.id.text_members_groups);
        // The bin starts hidden and becomes visible only after a photo is taken during this
        // screen's life.
        if (recycleBin != null) {
            recycleBin.setVisibility(View.GONE);
        }
        firstNameInput = (EditText) findViewById(R.id.HotelInfoFirstNameEditText);
        lastNameInput = (EditText) findViewById(R.id.HotelInfoLastNameEditText);
        companyNameInput = (EditText) findViewById(R.id.HotelInfoCompanyNameEditText);
        profileNameInput = (EditText) findViewById(R.id.HotelInfoProfileNameEditText);
        profileNameTextView = (TextView) findViewById(R.id.profileNameTV);
        ImageView profileNameIV;
        customNameInput = (EditText) findViewById(R.id.custom_name);
        LinearLayout customNameLL = (LinearLayout) findViewById(R.id.custom_name_LL);
        chatDb = ChatDB.getInstance();
        myUser = chatDb.getChatUserById(null);
        joinedRoomIds = "";
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            chatUserId = extras.getString("chatUserId", null);
            chatRoomId = extras.getString("chatRoomId", null);
            this.hotelId = extras.getString("hotelIdExtras", null);
        }
        if (chatRoomId != null) {
            this.chatRoom = chatDb.getChatRoomById(chatRoomId);
        }
        boolean myProfile = true;
        // Inherited flags, both cleared for this screen.
        isCallEnabled = false;
        backgroundMusicStopped = false;
        // Hidden by default; only the other-user branch shows the custom name row.
        customNameLL.setVisibility(View.GONE);
        if (chatUserId == null) {
            this.chatUser = chatDb.getChatUserById(null);
            setupToolbar(getResources().getString(R.string.chat_my_profile));
        } else {
            this.chatUser = chatDb.getChatUserById(chatUserId);
            if (this.chatUser != null) {
                // An avatarUrl equal to the string "true" keeps own-profile mode even when a
                // chatUserId was passed; any other value switches to other-user mode.
                if (!this.chatUser.avatarUrl.equals("true")) {
                    myProfile = false;
                    customNameLL.setVisibility(View.VISIBLE);
                    // In other-user mode only the custom name stays editable; the profile name is
                    // disabled, dimmed to 0.7 alpha and loses its icon background.
                    profileNameInput.setEnabled(false);
                    profileNameInput.setAlpha(0.7f);
                    profileNameIV = (ImageView) findViewById(R.id.HotelInfoProfileNameIV);
                    if (profileNameIV != null) {
                        profileNameIV.setBackground(null);
                    }
                    customNameInput.setText(this.chatUser.label);
                    // Snapshot that save compares against before writing the custom nickname.
                    originalCustomName = this.chatUser.label;
                    setupToolbar(getResources().getString(R.string.chat_user_profile));
                } else {
                    setupToolbar(getResources().getString(R.string.chat_my_profile));
                }
            }
        }
        // An id with no stored record closes the screen before any field of chatUser is read
        // below.
        if (this.chatUser == null) {
            finish();
            showToast(getResources().getString(R.string.object_not_found));
            return;
        }
        // Own-profile inputs come from preferences, not from the ChatDB record; the menu button is
        // hidden because the direct-chat and add-to-room actions are not offered for oneself.
        if (myProfile) {
            profileNameInput.setText(HotelInfoPreferences.getProfileName());
            firstNameInput.setText(HotelInfoPreferences.getFirstName());
            lastNameInput.setText(HotelInfoPreferences.getLastName());
            companyNameInput.setText(HotelInfoPreferences.getCompanyName());
            ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
            if (menuButton != null) {
                menuButton.setVisibility(View.GONE);
            }
        } else {
            // Other-user fields are shown as name in profile name, url in first name, photo in
            // last name and token in company; each input is disabled, but dimmed only when it has
            // a value.
            if (this.chatUser.name != null) {
                profileNameInput.setText(this.chatUser.name);
            }
            profileNameInput.setEnabled(false);
            if (this.chatUser.url != null) {
                firstNameInput.setText(this.chatUser.url);
                firstNameInput.setAlpha(0.7f);
            }
            firstNameInput.setEnabled(false);
            profileNameIV = (ImageView) findViewById(R.id.firstNameIV);
            if (profileNameIV != null) {
                profileNameIV.setBackground(null);
            }
            if (this.chatUser.photo != null) {
                lastNameInput.setText(this.chatUser.photo);
                lastNameInput.setAlpha(0.7f);
            }
            lastNameInput.setEnabled(false);
            profileNameIV = (ImageView) findViewById(R.id.lastNameIV);
            if (profileNameIV != null) {
                profileNameIV.setBackground(null);
            }
            if (this.chatUser.token != null) {
                companyNameInput.setText(this.chatUser.token);
                companyNameInput.setAlpha(0.7f);
            }
            companyNameInput.setEnabled(false);
            profileNameIV = (ImageView) findViewById(R.id.companyNameIV);
            if (profileNameIV != null) {
                profileNameIV.setBackground(null);
            }
            if (this.profileNameTextView != null) {
                this.profileNameTextView.setText(getResources().getString(R.string.chat_user_name_2));
            }
        }
        // Snapshots always come from the ChatDB record, even in own mode where the inputs were
        // filled from preferences, which is why save also compares the first, last and company
        // inputs against preferences.
        this.originalProfileName = this.chatUser.name;
        this.originalFirstName = this.chatUser.url;
        this.originalLastName = this.chatUser.photo;
        this.originalCompanyName = this.chatUser.token;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Records this screen's id string as the last page shown.
        AppPreferences.instance.setLastPageId("class:.chat.ChatUserProfileActivity");
    }

    @Override
    public final void onStart() {
        // The list is cleared and rebuilt on every start, so returning from a room screen reflects
        // the current rooms.
        super.onStart();
        if (this.membersGroupsTextView != null) {
            this.membersGroupsTextView.setVisibility(View.GONE);
        }
        // Only rooms whose cipher key is stored locally are listed
        Map<String, String> json = AppPreferences.instance.getJsonMap("cipherKeys");
        LinearLayout layout;
        LayoutInflater inflater;
        int margin;
        // Cases: opened from a room that has a hotel lists that hotel's rooms; otherwise another
        // user's profile lists nothing; one's own profile lists every allowed hotel when hotelId
        // is null, else only that hotel.
        if (this.chatRoom != null && this.chatRoom.hotelId != null) {
            try {
                layout = (LinearLayout) findViewById(R.id.chats_LL);
                layout.removeAllViews();
                margin = getResources().getDimensionPixelSize(R.dimen.partners_list);
                inflater = getLayoutInflater();
                for (ChatRoom chatRoom : chatDb.getChatRoomsByMemberId(this.chatUser.id, this.chatRoom.hotelId)) {
                    // A row is shown only if the room's isDeleted is not the string "true", it has
                    // a publicKey and its id has a stored cipher key.
                    if (!chatRoom.isDeleted.equals("true") && chatRoom.publicKey != null && json.get(chatRoom.id) != null) {
                        View view = inflater.inflate(R.layout.item_self_protection, null);
                        ((CardView) view.findViewById(R.id.cell)).setTag(chatRoom.id);
                        TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                        TextView itemDescription = (TextView) view.findViewById(R.id.itemDescription);
                        itemTitle.setText(chatDb.calculateChatName(chatRoom.id));
                        itemDescription.setText(chatDb.getChatHotelById(this.chatRoom.hotelId).name);
                        view.setOnClickListener(this);
                        layout.addView(view);
                        // Spacer row, partners_list dimen high, keeps a gap under each card.
                        LinearLayout spacer = new LinearLayout(this);
                        spacer.setOrientation(LinearLayout.HORIZONTAL);
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, margin));
                        layout.addView(spacer);
                        this.joinedRoomIds += chatRoom.id + ",";
                        // The heading appears only once at least one row has been added; it was
                        // hidden at the start of onStart.
                        if (this.membersGroupsTextView != null) {
                            this.membersGroupsTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
            }
        } else if (!this.myUser.id.equals(this.chatUser.id)) {
        } else if (this.hotelId == null) {
            layout = (LinearLayout) findViewById(R.id.chats_LL);
            layout.removeAllViews();
            margin = getResources().getDimensionPixelSize(R.dimen.partners_list);
            inflater = getLayoutInflater();
            for (ChatHotel chatHotel : chatDb.getAllAllowedHotels()) {
                for (ChatRoom chatRoom : chatDb.getChatRoomsByMemberId(this.chatUser.id, chatHotel.id)) {
                    if (!chatRoom.isDeleted.equals("true") && chatRoom.publicKey != null && json.get(chatRoom.id) != null) {
                        View view = inflater.inflate(R.layout.item_self_protection, null);
                        ((CardView) view.findViewById(R.id.cell)).setTag(chatRoom.id);
                        TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                        TextView itemDescription = (TextView) view.findViewById(R.id.itemDescription);
                        itemTitle.setText(chatDb.calculateChatName(chatRoom.id));
                        // Uses the loop's own hotel name instead of looking the hotel up again.
                        itemDescription.setText(chatHotel.name);
                        view.setOnClickListener(this);
                        layout.addView(view);
                        LinearLayout spacer = new LinearLayout(this);
                        spacer.setOrientation(LinearLayout.HORIZONTAL);
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, margin));
                        layout.addView(spacer);
                        this.joinedRoomIds += chatRoom.id + ",";
                        if (this.membersGroupsTextView != null) {
                            this.membersGroupsTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        } else {
            try {
                layout = (LinearLayout) findViewById(R.id.chats_LL);
                layout.removeAllViews();
                margin = getResources().getDimensionPixelSize(R.dimen.partners_list);
                inflater = getLayoutInflater();
                for (ChatRoom chatRoom : chatDb.getChatRoomsByMemberId(this.chatUser.id, this.hotelId)) {
                    if (!chatRoom.isDeleted.equals("true") && chatRoom.publicKey != null && json.get(chatRoom.id) != null) {
                        View view = inflater.inflate(R.layout.item_self_protection, null);
                        ((CardView) view.findViewById(R.id.cell)).setTag(chatRoom.id);
                        TextView itemTitle = (TextView) view.findViewById(R.id.itemTitle);
                        TextView itemDescription = (TextView) view.findViewById(R.id.itemDescription);
                        itemTitle.setText(chatDb.calculateChatName(chatRoom.id));
                        // The hotel is looked up again for each row; every row gets the same
                        // description.
                        itemDescription.setText(chatDb.getChatHotelById(this.hotelId).name);
                        view.setOnClickListener(this);
                        layout.addView(view);
                        LinearLayout spacer = new LinearLayout(this);
                        spacer.setOrientation(LinearLayout.HORIZONTAL);
                        spacer.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, margin));
                        layout.addView(spacer);
                        this.joinedRoomIds += chatRoom.id + ",";
                        if (this.membersGroupsTextView != null) {
                            this.membersGroupsTextView.setVisibility(View.VISIBLE);
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
            }
        }
    }

    /**
     * Own mode writes the profile name, first, last and company names; other mode writes only the
     * custom nickname. Both then leave through onBackPressed, while an exception leaves the user
     * on the screen with a toast.
     */
    public void save(View v) {
        try {
            if (this.chatUser.avatarUrl.equals("true")) {
                boolean ok = false;
                String value = this.profileNameInput.getText().toString().trim();
                // Written when the snapshot is null or differs; preferences are updated only if
                // the stored name differs, so an unchanged value causes no write.
                if (this.originalProfileName == null || !this.originalProfileName.equals(value)) {
                    this.chatUser.name = value;
                    this.chatDb.changeUserNickname(this.chatUser.id, value);
                    ok = true;
                    String storedName = HotelInfoPreferences.getProfileName();
                    if (!storedName.equals(value)) {
                        HotelInfoPreferences.storeProfileName(value);
                    }
                }
                String firstName = this.firstNameInput.getText().toString().trim();
                // Also written when the input differs from preferences. E.g. the record holds Ann,
                // preferences hold Anna, and the user types Ann: it matches the snapshot but not
                // preferences, so it is written and preferences become Ann.
                if (this.originalFirstName == null || !this.originalFirstName.equals(firstName) || !HotelInfoPreferences.getFirstName().equals(firstName)) {
                    ok = true;
                    this.chatUser.url = firstName;
                    this.chatDb.changeUserFirstname(this.chatUser.id, firstName, "false");
                    HotelInfoPreferences.storeFirstName(firstName);
                }
                String lastName = this.lastNameInput.getText().toString().trim();
                if (this.originalLastName == null || !this.originalLastName.equals(lastName) || !HotelInfoPreferences.getLastName().equals(lastName)) {
                    ok = true;
                    this.chatUser.photo = lastName;
                    this.chatDb.changeUserLastname(this.chatUser.id, lastName, "false");
                    HotelInfoPreferences.storeLastName(lastName);
                }
                String companyName = this.companyNameInput.getText().toString().trim();
                if (this.originalCompanyName == null || !this.originalCompanyName.equals(companyName) || !HotelInfoPreferences.getCompanyName().equals(companyName)) {
                    ok = true;
                    this.chatUser.token = companyName;
                    this.chatDb.changeUserCompany(this.chatUser.id, companyName, "false");
                    HotelInfoPreferences.storeCompanyName(companyName);
                }
                // ok is set only when a field was written, and the sync runs only with a usable
                // connection; otherwise the changes stay local.
                if (ok && AppState.isConnectionUsable()) {
                    syncProfileInBackground();
                }
            } else {
                String value = this.customNameInput.getText().toString().trim();
                // Stored on the in-memory record and in ChatDB, only when it differs from the
                // snapshot or the snapshot is null.
                if (this.originalCustomName == null || !this.originalCustomName.equals(value)) {
                    this.chatUser.label = value;
                    this.chatDb.changeUserCustomNickname(this.chatUser.id, value);
                }
            }
            // Leaves even when nothing changed.
            onBackPressed();
        } catch (Exception e) {
            Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Builds and shows the popup with direct chat and, when allowed, add-to-room; any exception is
     * logged and shown as a toast.
     */
    public void showMenu(View v) {
        try {
            // Swaps the menu icon to the close icon while the popup is open.
            ImageView menuButton = (ImageView) findViewById(R.id.menuButton);
            if (menuButton != null) {
                menuButton.setImageResource(R.drawable.menu_close_icon);
            }
            menuButton.invalidate();
            // Adding to a room is offered only if I own a room in this hotel that the user is not in yet
            boolean canPress;
            if (!myUser.id.equals(chatUser.id)) {
                canPress = false;
                for (ChatRoom chatRoom : chatDb.getChatRoomsByHotelIdAndOwnerId(this.chatRoom.hotelId, this.myUser.id)) {
                    if (!this.joinedRoomIds.contains(chatRoom.id)) {
                        canPress = true;
                        break;
                    }
                }
            } else {
                canPress = false;
            }

            int popupLayout = R.layout.layout_toolbar_grey_popup_menu;
            popupMenu = new ToolbarPopupMenu(this, bottomBarLayoutMode, true, popupLayout, menuButton);
            // Icon size grows with bottomBarLayoutMode, e.g. mode 2 gives 50 + 20 = 70.
            int imageDesiredDimenInPixels = 50 + (10 * bottomBarLayoutMode);
            int plusDimensionPixelSizeForText = 0;

            // The switch in the listener keys on these orders: 0 is always added, and 1 only when
            // canPress.
            popupMenu.addStringItem(0, R.string.chat_send_direct, R.drawable.add_to_chat,
                imageDesiredDimenInPixels,
                imageDesiredDimenInPixels,
                plusDimensionPixelSizeForText);

            if(canPress){
                popupMenu.addStringItem(1, R.string.chat_add_to_room, R.drawable.chat_2_128,
                    imageDesiredDimenInPixels,
                    imageDesiredDimenInPixels,
                    plusDimensionPixelSizeForText);
            }

            popupMenu.itemClickListener = new ToolbarPopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItemData menuItem, View anchorView) {

                    switch(menuItem.order){

                        case 0:
                            int color = R.color.color_very_light_gray;
                            menuItem.gravity = color;
                            popupMenu.popupWindow.dismiss();
                            String anotherUserId = chatUser.id;
                            // An existing room with just me and this user in hotelId is reused; a
                            // new one is created only when the lookup returns null.
                            String roomIdWithMeAndAnother = chatDb.getChatRoomIdWithMeAndOneMember(myUser.id, anotherUserId, hotelId);
                            if(roomIdWithMeAndAnother == null) {
                                Map<String, String> json = AppPreferences.instance.getJsonMap("cipherKeys");
                                String cipherKey;
                                ChatRoom chatRoom = null;
                                try {
                                    // generateKeyPair must give exactly two strings: index 0
                                    // becomes the room's publicKey and index 1 is saved as the
                                    // cipher key, the same map onStart filters on, so the new room
                                    // appears in the list.
                                    String[] keyPair = ChatHistoryActivity.generateKeyPair();
                                    if (keyPair != null && keyPair.length == 2) {
                                        long millis = System.currentTimeMillis();
                                        // Random UUID plus creation millis, e.g.
                                        // "uuid_1700000000000"; the same millis go into createdAt.
                                        String roomId = UUID.randomUUID().toString() + "_" + millis;
                                        HashSet<String> members = new HashSet<>();
                                        members.add(myUser.id);
                                        members.add(anotherUserId);
                                        chatRoom = new ChatRoom();
                                        chatRoom.id = roomId;
                                        chatRoom.name = "";
                                        chatRoom.isDeleted = "false";
                                        chatRoom.createdAt = millis;
                                        chatRoom.ownerId = myUser.id;
                                        // Takes the hotel from the room the screen was opened
                                        // from, not from the hotelIdExtras value used in the
                                        // lookup above.
                                        chatRoom.hotelId = ChatUserProfileActivity.this.chatRoom.hotelId;
                                        chatRoom.isBanned = "false";
                                        chatRoom.publicKey = keyPair[0];
                                        // A return of 0 counts as failure and the room is deleted
                                        // again; the cipher key is stored only after a successful
                                        // insert.
                                        if (chatDb.insertChatRoomByMyOwn(chatRoom, members, keyPair[1]) == 0) {
                                            showToast(getResources().getString(R.string.something_went_wrong));
                                            chatDb.deleteRoom(chatRoom.id);
                                        } else {
                                            cipherKey = keyPair[1];
                                            json.put(roomId, cipherKey);
                                            AppPreferences.instance.putJsonMap(json, "cipherKeys");
                                            final Intent intent = new Intent(activity, CustomHolderMessagesActivity.class);
                                            intent.putExtra("roomId", roomId);
                                            startActivity(intent);
                                        }
                                    } else {
                                        showToast(getString(R.string.error_try_again));
                                    }
                                } catch (Exception e) {
                                    showToast(getResources().getString(R.string.something_went_wrong));
                                    Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
                                    // The room is deleted only if the object was built; the insert
                                    // may not have run yet.
                                    if (chatRoom != null) {
                                        chatDb.deleteRoom(chatRoom.id);
                                    }
                                }
                            } else {
                                Intent intent = new Intent(activity, CustomHolderMessagesActivity.class);
                                intent.putExtra("roomId", roomIdWithMeAndAnother);
                                startActivity(intent);
                            }
                        break;

                        // Opens ChatRoomsListActivity with the user id, the current room id, the
                        // user's label and joinedRoomIds under the extra
                        // chatRoomsIdsWhereThisUserIsAlreadyMember.
                        case 1:
                            int color2 = R.color.color_very_light_gray;
                            menuItem.gravity = color2;
                            popupMenu.popupWindow.dismiss();
                            final Intent intentRooms = new Intent(ChatUserProfileActivity.this.activity, ChatRoomsListActivity.class);
                            intentRooms.putExtra("userId", chatUser.id);
                            intentRooms.putExtra("roomId", chatRoom.id);
                            intentRooms.putExtra("userName", chatUser.label);
                            intentRooms.putExtra("chatRoomsIdsWhereThisUserIsAlreadyMember", joinedRoomIds);
                            startActivity(intentRooms);
                        break;
                    }
                    // Every click counts as handled, whichever order it has.
                    return true;
                }
            };
            popupMenu.showAtAnchor(v, bottomBarLayoutMode, getResources().getConfiguration().orientation, R.color.color_white_true);
        } catch (Exception e) {
            Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Creates the chat directory before launchCamera asks FileProvider for a file inside it; from
     * API 23 the camera permission is asked at runtime with request code 4, which
     * onRequestPermissionsResult checks.
     */
    public void startPhoto(View v) {
        if (AppState.instance.hasCamera()) {
            BitmapDecoder.prepareDirectory(ChatHistoryActivity.CHAT_DIRECTORY);
            if (Build.VERSION.SDK_INT < 23 || checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 4);
            }
        } else {
            showToast(getResources().getString(R.string.camera_unavaliable));
        }
    }

    /**
     * The camera writes the full image to this fixed per-device file, replacing any earlier photo;
     * request code 5 is what onActivityResult checks.
     */
    public final void launchCamera() {
        String deviceId = AppState.getDeviceId();
        // The authority is the package name plus ".fileprovider".
        Uri photoURI = FileProvider.getUriForFile(this.activity, AGApplication.context.getPackageName() + ".fileprovider",
                new File(ChatHistoryActivity.CHAT_DIRECTORY + File.separator + deviceId + ".jpg"));
        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
        startActivityForResult(cameraIntent, 5);
    }

    /**
     * Leaves without saving; the inputs are discarded.
     */
    public void cancel(View v) {
        onBackPressed();
    }

    @Override
    public final void onBackPressed() {
        FrameLayout serviceListContainer = (FrameLayout) findViewById(R.id.serviceListContainer);
        if (this.serviceListFragment != null
                && this.serviceListFragment.getView() != null
                && this.serviceListFragment.getView().getVisibility() == View.VISIBLE
                && serviceListContainer != null) {
            hideServiceList();
            return;
        }
        super.onBackPressed();
        overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
    }

    @Override
    public void onClick(View v) {
        try {
            CardView cardView = (CardView) v.findViewById(R.id.cell);
            String roomId = (String) cardView.getTag();
            Intent messagesListIntent = new Intent(this, CustomHolderMessagesActivity.class);
            messagesListIntent.putExtra("roomId", roomId);
            startActivity(messagesListIntent);
        } catch (Exception e) {
            Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == 0) {
                launchCamera();
            } else {
                showToast(getResources().getString(R.string.no_permission));
            }
        }
    }

    /**
     * Each call starts a new, randomly named HandlerThread and posts a TaskRunnable built with
     * that thread and the value 2 to it; a failure is only logged, so save still completes.
     */
    public final void syncProfileInBackground() {
        try {
            HandlerThread handlerThread = new HandlerThread(UUID.randomUUID() + "_chatUserProfile");
            handlerThread.start();
            new Handler(handlerThread.getLooper()).post(new TaskRunnable(handlerThread, 2));
        } catch (Exception e) {
            Logger2.logError("ChatUserProfileActivity", "Exception!!!", e);
        }
    }
}
