/*
 * Shows chat lists in two modes, chosen by the "hotelIdExtras" extra. Without it, the list shows
 * the partners that have at least one room with both a public key and a cipher key; with it, the
 * list shows the rooms of that partner. In partner mode, onCreate may start a background load on a
 * new HandlerThread and show a spinner meanwhile. onStart then calls refreshChatList, which
 * returns early in partner mode until dataLoaded is set. populateHotelList and refreshChatList
 * build ChatListItems from ChatDB and the stored cipher keys and install a new ChatListAdapter
 * each time. Row clicks come back through ViewTextCallback and open either a nested
 * ChatStartActivity for the chosen partner or the message screen for the chosen room.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.settings.AppPreferences;
import com.cyrotia.audioguide.data.sqllite.ChatDB;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.activities.hotels.ViewTextCallback;
import app.state.AppState;
import logging.Logger2;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Acts as its own ViewTextCallback, so rows clicked in its lists report back to this activity.
 */
public class ChatStartActivity extends AGActionBarActivity implements ViewTextCallback{

    private static final String TAG = "ChatStartActivity";

    /**
     * Set to this in onCreate so the static populateHotelList can hand the activity to the adapter
     * and the layout manager.
     */
    public ChatStartActivity thisActivity;

    public static final int STARTUP_FLAG = 0;


    /**
     * One list row: itemId is what a click reports, title and subtitle are shown, and a null
     * subtitle leaves the text hidden.
     */
    public static final class ChatListItem {
        public String itemId;
        public String title;
        public String subtitle ;
        public int viewType = 0; //0 == normal, 1 == header
    }


    /**
     * Binds ChatListItems either to cards or to a header row, by viewType. Card margins and arrow
     * size depend on displayMode and the passed widths, and the row matching the stored hotel id
     * gets a red contour.
     */
    public static final class ChatListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public final List<ChatListItem> items;
        public final Activity activity;
        public final Integer rowLayoutId;
        public final DisplayMetrics metrics;
        public final float totalWidth;
        public final float sidePadding;
        public final String selectedId;
        /**
         * Starts at 0, so the first click always passes the 2-second guard.
         */
        public long lastClickTime;
        /**
         * Only 0, 1 and 2 set a card margin; any value above 0 also resizes the arrow.
         */
        public final int displayMode;

        public ChatListAdapter(Activity activity, List<ChatListItem> items,
                               int rowLayoutId, int displayMode, float totalWidth, float sidePadding) {
            this.activity = activity;
            this.items = items;
            this.rowLayoutId = rowLayoutId;
            this.metrics = activity.getResources().getDisplayMetrics();
            int margins = metrics.widthPixels;
            this.displayMode = displayMode;
            this.totalWidth = totalWidth;
            this.sidePadding = sidePadding;
            // Read once per adapter; since each list rebuild creates a new adapter, the highlight
            // follows the stored id at rebuild time.
            selectedId = AppPreferences.instance.getHotelId();
        }

        @Override
        public final int getItemViewType(int position) {
            // onCreateViewHolder uses this value to pick the header layout (1) or rowLayoutId
            // (anything else).
            return ChatListAdapter.this.items.get(position).viewType;
        }

        /**
         * One holder type serves both row kinds. As an inner class it shares the adapter's
         * lastClickTime, so the 2-second guard covers all rows of one adapter together, not each
         * row separately.
         */
        public final class ChatItemHolder extends RecyclerView.ViewHolder
                implements View.OnClickListener{

            public TextView titleText;
            public TextView descriptionText;
            public TextView dateText;
            public TextView headerText;
            public CardView cardView;
            public ImageView arrowImage;
            public LinearLayout arrowLayout;
            public ImageView redContourImage;

            public ChatItemHolder(View itemView, int viewType) {
                super(itemView);

                // Header rows only look up headerText; the other view fields stay null, so binding
                // must not touch them for viewType 1.
                if (viewType == 1) {
                    headerText = (TextView) itemView.findViewById(R.id.pleaseSelectText);
                } else {
                    headerText = null;
                    cardView = (CardView) itemView.findViewById(R.id.cell);
                    redContourImage = (ImageView) itemView.findViewById(R.id.cell_red_contour_IV);
                    arrowImage = (ImageView) itemView.findViewById(R.id.arrow);
                    titleText = (TextView) itemView.findViewById(R.id.itemTitle);
                    dateText = (TextView) itemView.findViewById(R.id.itemDate);
                    descriptionText = (TextView) itemView.findViewById(R.id.itemDescription);
                    arrowLayout = (LinearLayout) itemView.findViewById(R.id.arrow_LL);
                    LinearLayout left_LL = (LinearLayout) itemView.findViewById(R.id.left_LL);
                    LinearLayout cell_LL = (LinearLayout) itemView.findViewById(R.id.cell_LL);
                }
            }

            @Override
            public final void onClick(final View v) {
                // The tag is the item id set in onBindViewHolder; a view without one is ignored.
                if (v == null || v.getTag() == null)
                    return;

                long clickTime = System.currentTimeMillis();
                // Example: a click at 10,000 ms after one at 8,500 ms is dropped (1,500 < 2,000);
                // a click at 10,600 ms passes and becomes the new reference.
                if (clickTime - lastClickTime < 2000) {					// just to avoid double click
                    return;
                }
                lastClickTime = clickTime;


                // Only these two activity types receive the callback; from any other context the
                // click does nothing.
                Context ctx = v.getContext();
                if(ctx instanceof ChatStartActivity) {
                    ViewTextCallback callback = (ViewTextCallback) v.getContext();
                    callback.onViewTextChosen(v, (String) v.getTag());
                }
                else if(ctx instanceof ChatRoomsListActivity) {
                    ViewTextCallback callback = (ViewTextCallback) v.getContext();
                    callback.onViewTextChosen(v, (String) v.getTag());
                }
            }
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v;
            if(viewType == 1){
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.item_city_load_partner_header, parent, false);
            }
            else {
                v = LayoutInflater.from(parent.getContext())
                        .inflate(rowLayoutId, parent, false);
            }

            // The holder fills its view fields according to the same viewType that chose the
            // layout.
            return new ChatItemHolder(v, viewType);
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // The cast holds because onCreateViewHolder only creates ChatItemHolder.
            ChatItemHolder holder = (ChatItemHolder) viewHolder;

            try{
                ChatListItem item = items.get(position);
                if(item.viewType == 1){
                    //This is a Header
                    LinearLayout text = (LinearLayout)holder.itemView.findViewById(R.id.pleaseSelectText_LL);
                    // The header container is set to white. A null subtitle hides the text and
                    // cancels its top margin, which assumes the container's layout params are
                    // margin params.
                    text.setBackgroundColor(activity.getResources().getColor(R.color.color_white));
                    ViewGroup.LayoutParams layoutParams = text.getLayoutParams();
                    if(item.subtitle == null) {
                        holder.headerText.setVisibility(View.GONE);
                        ((ViewGroup.MarginLayoutParams) layoutParams).topMargin = 0;
                    }
                    else {
                        holder.headerText.setText(item.subtitle);
                    }
                }
                else{
                    // The card's tag carries the item id that onClick passes on.
                    holder.cardView.setTag(item.itemId);

                    if (holder.redContourImage != null) {
                        if (selectedId != null && selectedId.equals(item.itemId))
                            holder.redContourImage.setVisibility(View.VISIBLE);
                        else
                            holder.redContourImage.setVisibility(View.GONE);
                    }

                    // displayMode picks the spacing in dp, scaled by density: 0 gives 18, 1 gives
                    // 28, 2 gives 34, and any other value 0. Example: mode 1 at density 2.0 gives
                    // 56 px below every card, and the first card also gets 56 px above it.
                    ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)holder.cardView.getLayoutParams();
                    int margin = 0;

                    if(displayMode == 0){
                        margin =  (int) (18 * metrics.density);
                    }
                    else if(displayMode == 1){
                        margin =  (int) (28 * metrics.density);
                    }
                    else if(displayMode == 2){
                        margin =  (int) (34 * metrics.density);
                    }

                    marginParams.bottomMargin = margin;

                    if(position == 0){
                        marginParams.topMargin = margin;
                    }

                    holder.cardView.requestLayout();

                    holder.titleText.setText(item.title);
                    holder.arrowLayout.setVisibility(View.VISIBLE);
                    holder.cardView.setOnClickListener(holder);

                    // The date is never shown, and the description stays hidden unless a subtitle
                    // is present, so a reused holder does not keep the previous row's text
                    // visible.
                    holder.dateText.setVisibility(View.GONE);
                    holder.descriptionText.setVisibility(View.GONE);


                    if (item.subtitle != null) {
                        holder.descriptionText.setText(item.subtitle);
                        holder.descriptionText.setTypeface(null, Typeface.ITALIC);
                        holder.descriptionText.setVisibility(View.VISIBLE);
                    }

                    // The arrow box height is (totalWidth - 2 * sidePadding) dp and its width is
                    // height / 1.75. Example: totalWidth 60, sidePadding 10 and density 2.0 give a
                    // height of 80 px and a width of 45 px (45.7 truncated).
                    if(displayMode > 0){
                        float leftRightPadding = sidePadding * 2;
                        float height = (totalWidth - leftRightPadding) * metrics.density;

                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                (int)(height / 1.75F),
                                (int)height
                        );
                        holder.arrowImage.setLayoutParams(params);

                    }
                }
            } catch (Exception ex){
                // A failure while binding is logged, and the row stays only as far as it was
                // bound.
                Logger2.error(TAG, "Exception!!!", ex);
            }
        }

        @Override
        public final int getItemCount() {
            return items.size();
        }

    }

    public RecyclerView recyclerView;
    public ChatListAdapter chatAdapter;



    // ---------------------------------
    public RelativeLayout spinnerLayout;

    /**
     * Shared instance from ChatDB.getInstance; every list builder here queries it.
     */
    public ChatDB chatDB;
    /**
     * Looked up with a null id; in onCreate, a null result with no usable connection ends the
     * activity.
     */
    public ChatUserInfo chatUser;

    /**
     * Set false in onStart and true in onStop; populateHotelList builds no views while it is true.
     */
    public volatile boolean stopped;
    /**
     * Gates refreshChatList in partner mode: false while the background load runs, true otherwise.
     */
    public boolean dataLoaded;

    public String hotelId;							// if set, we will show the list of chat rooms of this hotel
    // instead of the list of partners with chat




    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayMetrics = getResources().getDisplayMetrics();

        setContentView(R.layout.activity_chat_start);
        isCallEnabled = false;
        backgroundMusicStopped = false;

        chatDB = ChatDB.getInstance();
        thisActivity = this;
        parentActivity = this;

        spinnerLayout = (RelativeLayout) findViewById(R.id.spinnerRL);
        // The spinner starts hidden and is shown only when a background load is started below.
        spinnerLayout.setVisibility(View.GONE);

        Bundle b = getIntent().getExtras();


        if (b != null) {
            // Missing extras or a missing key leave hotelId null, which selects partner mode.
            hotelId = b.getString("hotelIdExtras", null);

        }

        CardView cardView = (CardView)findViewById(R.id.profileCV);
        // The profile card stays hidden until a partner list is built, which makes it visible.
        cardView.setVisibility(View.GONE);

        chatUser = chatDB.getChatUserById(null);

        // Only partner mode may need a network load; room mode is built entirely by
        // refreshChatList from onStart.
        if (hotelId == null) {
            if (!AppState.isConnectionUsable()) {
                // When offline, dataLoaded is set so that onStart's refresh builds the list from
                // local data. If no chat user exists, a toast is shown and the activity finishes
                // instead.
                dataLoaded = true;
                if (chatUser == null) {
                    showToast(getString(R.string.network_connection_reqired));
                    finish();
                }
                return;
            }
            else {
                dataLoaded = false;
                // Start lengthy operation in a background thread
                spinnerLayout.setVisibility(View.VISIBLE);
                try {
                    // Each load gets its own HandlerThread, named with a random UUID so names
                    // differ. StartupRunnable receives the activity, the thread and 0, and runs on
                    // that thread's looper.
                    UUID threadGUID = UUID.randomUUID();
                    HandlerThread requestHandlerThread = new HandlerThread(threadGUID + "sendAndGetChatData");
                    requestHandlerThread.start();
                    Handler postsHandler = new Handler(requestHandlerThread.getLooper());
                    postsHandler.post(new StartupRunnable(this, requestHandlerThread, 0));
                } catch (Exception ex) {
                    Logger2.error(TAG, "Exception!!!", ex);
                }
            }
        }



    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Records this screen as the last page on each destroy.
        AppPreferences.instance.setLastPageId("class:.chat.ChatStartActivity");
    }

    // shows the partners with chat once the background loading has finished, unless the activity is stopped
    public static void populateHotelList(ChatStartActivity activity) {
        // The stopped check and the lock on the activity come first. The spinner below is hidden
        // even when stopped is true or the card is missing.
        if (!activity.stopped) {
            synchronized (activity) {
                CardView cv = (CardView) activity.findViewById(R.id.profileCV);
                if (cv != null) {
                    // SimpleDateFormat formats a Long as epoch milliseconds in the default time
                    // zone; a new formatter is made on each call.
                    final Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                    Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");
                    List<ChatListItem> items = new ArrayList<>();

                    // First filter: a hotel passes when the room stored under the hotel's own id
                    // has a public key and an entry in cipherKeys.
                    List<ChatHotel> hotelList = activity.chatDB.getAllAllowedHotels();
                    List<ChatHotel> hotelListToDisplay = new ArrayList<>();
                    for(ChatHotel h : hotelList){
                        ChatRoom room = activity.chatDB.getChatRoomById(h.id);
                        if(room.publicKey != null && cipherKeys.get(room.id) != null){
                            hotelListToDisplay.add(h);
                        }
                    }

                    cv.setVisibility(View.VISIBLE);
                    cv.invalidate();

                    // Second check: among the hotel's rooms fetched with a null owner, at least
                    // one must have a public key and a cipher key, otherwise no row is added.
                    for (final ChatHotel chatHotel : hotelListToDisplay) {
                        try {
                            boolean isThereRoomWithId = false;

                            List<ChatRoom> rooms = activity.chatDB.getChatRoomsByHotelIdAndOwnerId(chatHotel.id, null);
                            for(ChatRoom room : rooms) {

                                if(room.publicKey == null)
                                    continue;

                                String cipherStr = cipherKeys.get(room.id);
                                if(cipherStr != null) {                                         //contains cipher
                                    isThereRoomWithId = true;
                                    break;
                                }
                            }

                            if (isThereRoomWithId) {
                                ChatListItem item = new ChatListItem();
                                item.itemId = chatHotel.id;
                                item.title = chatHotel.name;
                                // The subtitle shows the time and the unread count only when a
                                // last message time exists and the hotel has messages, otherwise
                                // the no-messages text. Example: the formatted time, a newline,
                                // then the unread label followed by a count such as 3.
                                if (chatHotel.lastMessageTime > 0 && activity.chatDB.getNbrOfMessagesInHotel(chatHotel.id) != 0)
                                    item.subtitle = formatter.format(chatHotel.lastMessageTime) + "\n"
                                            + activity.getString(R.string.chat_unread_messages) + " "
                                            + activity.chatDB.getUnreadMessagesInHotel(chatHotel.id);
                                else
                                    item.subtitle = activity.getString(R.string.chat_no_messages);
                                items.add(item);
                            }
                        } catch (Exception ex) {
                            // A failure for one hotel skips only that hotel's row.
                            Logger2.error(TAG, "Exception!!!", ex);
                        }
                    }

                    activity.setupToolbar(activity.getString(R.string.chat_partners_with_chat));
                    // displayMode, totalWidth and sidePadding come from the base activity's
                    // bottomBarLayoutMode, headerHeightDp and orizontalPadding.
                    activity.chatAdapter = new ChatListAdapter(activity.thisActivity, items, R.layout.item_chat_hotel,
                            bottomBarLayoutMode, activity.headerHeightDp, activity.orizontalPadding);

                    // A one-column grid, so rows stack as a plain list.
                    GridLayoutManager manager = new GridLayoutManager(activity.thisActivity, 1);
                    manager.setSmoothScrollbarEnabled(false);
                    activity.recyclerView = (RecyclerView) activity.findViewById(R.id.recyclerView);
                    activity.recyclerView.setNestedScrollingEnabled(false);
                    activity.recyclerView.setLayoutManager(manager);
                    activity.recyclerView.setAdapter(activity.chatAdapter);

                    // Set last, so refreshChatList starts rebuilding only after this list is
                    // installed.
                    activity.dataLoaded = true;
                }
            }
        }

        if (activity.spinnerLayout != null) {
            activity.spinnerLayout.setVisibility(View.GONE);
            activity.spinnerLayout.invalidate();
        }
    }

    /**
     * Rebuilds the list for the current mode, replacing the adapter each time. Synchronized
     * against populateHotelList.
     */
    public final synchronized void refreshChatList(){

        // Same pattern as in populateHotelList, with a new formatter on each call.
        final Format formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        List<ChatListItem> items = new ArrayList<>();

            if (hotelId == null) {								// list of partners with chat

                // Until the background load finishes, populateHotelList is the one that builds
                // this list.
                if (!dataLoaded)
                    return;

                Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");

                // Same two filters as in populateHotelList: first the room under the hotel's own
                // id, then any of its rooms with a null owner, each needing a public key and a
                // cipher key.
                List<ChatHotel> hotelList = chatDB.getAllAllowedHotels();
                List<ChatHotel> hotelListToDisplay = new ArrayList<>();
                for(ChatHotel h : hotelList){
                    ChatRoom room = chatDB.getChatRoomById(h.id);
                    if(room.publicKey != null && cipherKeys.get(room.id) != null){
                        hotelListToDisplay.add(h);
                    }
                }

                setupToolbar(getString(R.string.chat_partners_with_chat));
                CardView cv = (CardView) findViewById(R.id.profileCV);
                cv.setVisibility(View.VISIBLE);
                cv.invalidate();

                for (final ChatHotel chatHotel : hotelListToDisplay) {
                    try {
                        boolean isThereRoomWithId = false;

                        List<ChatRoom> rooms = chatDB.getChatRoomsByHotelIdAndOwnerId(chatHotel.id, null);
                        for(ChatRoom room : rooms) {

                            if(room.publicKey == null)
                                continue;

                            String cipherStr = cipherKeys.get(room.id);
                            if(cipherStr != null) {                                         //contains cipher
                                isThereRoomWithId = true;
                                break;
                            }
                        }

                        if (isThereRoomWithId) {
                            ChatListItem item = new ChatListItem();
                            item.itemId = chatHotel.id;
                            item.title = chatHotel.name;
                            // Same subtitle rule as populateHotelList: a time and the unread
                            // count only when a last message time exists and the partner has
                            // messages.
                            if (chatHotel.lastMessageTime > 0) {
                                if (chatDB.getNbrOfMessagesInHotel(chatHotel.id) == 0)
                                    item.subtitle = getString(R.string.chat_no_messages);
                                else {
                                    item.subtitle = formatter.format(chatHotel.lastMessageTime) + "\n"
                                            + getString(R.string.chat_unread_messages) + " "
                                            + chatDB.getUnreadMessagesInHotel(chatHotel.id);
                                }
                            } else
                                item.subtitle = getString(R.string.chat_no_messages);
                            items.add(item);
                        }
                    } catch (Exception ex) {
                        Logger2.error(TAG, "Exception!!!", ex);
                    }
                }
                // A new adapter and layout manager replace the previous ones on every call, so the
                // list reflects ChatDB at the time of the call.
                chatAdapter = new ChatListAdapter(this, items, R.layout.item_chat_hotel,
                        bottomBarLayoutMode, headerHeightDp, orizontalPadding);

                GridLayoutManager manager = new GridLayoutManager(this, 1);
                manager.setSmoothScrollbarEnabled(false);
                recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                recyclerView.setNestedScrollingEnabled(false);
                recyclerView.setLayoutManager(manager);

                recyclerView.setAdapter(chatAdapter);
            }

            // ***** list of chats with a specific partner *****
            else {
                Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");

                // Room mode: the toolbar shows the partner's name in the chat_chats_of_partner
                // format.
                ChatHotel chatHotel = chatDB.getChatHotelById(hotelId);
                setupToolbar(String.format(getString(R.string.chat_chats_of_partner), chatHotel.name));
                String roomsAlreadyAdded = "";
                // Each entry is split on "@@" into id, title and timestamp. For example,
                // "r1@@Lobby@@0" gives id r1, title Lobby and timestamp "0", which is treated as
                // no message time.
                List<String> roomInfoList = chatDB.getRoomsInfoByHotelId(hotelId);
                for (String roomInfo : roomInfoList) {

                    try {
                        String[] roomInfoArray = roomInfo.split("@@");
                        ChatRoom room = chatDB.getChatRoomById( roomInfoArray[0]);

                        boolean isThereRoomWithId = false;

                        // Rooms without a public key are skipped; a room with one still needs a
                        // cipher key for its id to become a row.
                        if(room.publicKey == null)
                            continue;

                        String cipherStr = cipherKeys.get(room.id);
                        if(cipherStr != null){
                            isThereRoomWithId =true;
                        }

                        if (isThereRoomWithId) {
                            ChatListItem item = new ChatListItem();
                            item.itemId = roomInfoArray[0];
                            item.title = roomInfoArray[1];
                            String ts = roomInfoArray[2];
                            // A timestamp other than "0" is parsed as epoch milliseconds; a
                            // non-number throws, is caught below and drops that room.
                            if (!ts.equals("0")) {
                                if (chatDB.getNbrOfMessagesInRoom(roomInfoArray[0]) == 0)
                                    item.subtitle = getString(R.string.chat_no_messages);
                                else {
                                    item.subtitle = formatter.format(Long.parseLong(ts)) + "\n"
                                            + getString(R.string.chat_unread_messages) + " "
                                            + chatDB.getUnreadMessagesInRoom(roomInfoArray[0]);
                                }
                            } else
                                item.subtitle = getString(R.string.chat_no_messages);

                            // Ids already added are found by substring search in the comma-joined
                            // string, so only the first entry per id becomes a row.
                            if (!roomsAlreadyAdded.contains(roomInfoArray[0])) {
                                items.add(item);
                                roomsAlreadyAdded += roomInfoArray[0] + ",";
                            }
                        }
                    } catch (Exception ex) {
                        // An entry with fewer than three parts, or whose room lookup fails, ends
                        // up here and is skipped.
                        Logger2.error(TAG, "Exception!!!", ex);
                    }
                }

                // Two or more rows give a list and exactly one opens that room directly. With
                // none, no new adapter is set.
                if (items.size() > 1) {                                // there are rooms to choose, so show the list
                    chatAdapter = new ChatListAdapter(this, items, R.layout.item_chat_hotel,
                            bottomBarLayoutMode, headerHeightDp, orizontalPadding);

                    GridLayoutManager manager = new GridLayoutManager(this, 1);
                    manager.setSmoothScrollbarEnabled(false);
                    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setLayoutManager(manager);

                    recyclerView.setAdapter(chatAdapter);
                } else if (items.size() == 1) {                            // there is single room, so open it
                    // hotelId is cleared before the room screen starts and this activity finishes.
                    hotelId = null;
                    String id = items.get(0).itemId;
                    if (id == null)
                        return;

                    Intent intent = new Intent(this, CustomHolderMessagesActivity.class);
                    intent.putExtra("roomId", id);
                    startActivity(intent);
                    finish();
                }



            }
    }

    @Override
	public final void onViewTextChosen(View view, String itemId) {

        if (view == null || itemId == null)
            return;


		Intent intent;
        // Partner mode opens a new ChatStartActivity in room mode for the chosen partner; room
        // mode opens the message screen for the chosen room id.
        if (hotelId == null) {
            intent = new Intent(this, ChatStartActivity.class);
            intent.putExtra("hotelIdExtras", itemId);
        }
        else {
            intent = new Intent(this, CustomHolderMessagesActivity.class);
            intent.putExtra("roomId", itemId);
        }
        startActivity(intent);
    }

    public void newRoom(View view) {
    }

    @Override
	public final void onBackPressed() {
		super.onBackPressed();

	            // A reverse slide animation replaces the default one after the back action.
	            overridePendingTransition(R.anim.move_back_in, R.anim.move_back_out);
	}

    @Override
    public final void onStart() {
		super.onStart();

		// Cleared before refreshing, so a load that finishes after the restart may build its list
		// again.
		stopped = false;

        refreshChatList();
	}


    @Override
	public final void onStop() {
		super.onStop();

        // After a stop, the next onStart builds the list even if the background load never
        // finished. stopped keeps populateHotelList from building views.
        dataLoaded = true;
		stopped = true;
	}

    public void openMyProfile(View view) {

        Intent intent = new Intent(this, ChatUserProfileActivity.class);
        // In room mode the profile screen also receives the partner id.
        if (hotelId != null)
            intent.putExtra("hotelIdExtras", hotelId);
        startActivity(intent);
    }




}
