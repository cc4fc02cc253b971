/*
 * Runs one chat room screen: onCreate reads the "roomId" extra, loads the room and the local user
 * from chatDb, and wires a chatkit adapter with custom text, image, voice and video holders. Text
 * typed in the input and media from the attachment menu (pickers, camera, video recorder, voice
 * recorder) are stored in chatDb first, then shown in the adapter and handed to a single-thread
 * upload executor. While the screen is started, a MessagePoller on its own HandlerThread re-runs
 * every 4 s and fetches server messages at most every 10 s. One MediaPlayer and the shared
 * playbackState serve all voice bubbles. onStop sets isStopped, which ends the poller, and
 * onDestroy releases the player, the recorder and the executor.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;

import com.bumptech.glide.Glide;
import com.stfalcon.chatkit.commons.models.IMessage;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.messages.MessageInput;
import com.stfalcon.chatkit.messages.MessagesList;
import com.stfalcon.chatkit.messages.MessagesListAdapter;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingTextMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomOutcomingImageMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomOutcomingTextMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomIncomingVoiceMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVideoMessageViewHolder;
import com.stfalcon.chatkit.sample.features.demo.custom.media.holders.CustomOutcomingVoiceMessageViewHolder;
import com.cyrotia.audioguide.AGApplication;
import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.services.FirebaseService;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import com.cyrotia.audioguide.ui.adapters.hotels.TouchImageView;
import com.cyrotia.audioguide.ui.components.hotels.EditPanelLight;
import com.cyrotia.utils.hotels.HttpRequestHelper;

import audio.AudioRecorder;
import compat.AndroidCompat;
import app.dialog.AlertDialogBuilder;
import files.FileUtils;
import logging.Logger;
import permission.PermissionHelper;
import app.hotels.filter.ToolbarPopupMenu;
import app.settings.AppPreferences;
import results.ImageCaptureResultCallback;
import results.ImagePickResultCallback;
import app.state.AppState;
import app.call.webrtc.BackgroundTaskRunnable;
import app.call.webrtc.TaskRunnable;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class CustomHolderMessagesActivity extends ChatHistoryActivity
        implements MessagesListAdapter.OnMessageViewClickListener,
         MessageInput.InputListener,
        MessageInput.AttachmentsListener,
        MessageHolders.ContentChecker
{
    /**
     * Name of the pending camera capture. takePhoto and recordVideo set it to a new UUID+millis
     * string, onAddAttachments clears it, and onVideoCaptured reads it to find
     * "<name>-original.mp4". Because it is static, the most recently launched capture from any
     * instance wins.
     */
    public static volatile String currentRandomString;
    /**
     * True between onStart and onStop; static, so it can be read without holding the activity.
     */
    public static volatile boolean isChatVisible;

    /**
     * Holds whichever popup showUserMenu or itemMenu built last; each call replaces it, and the
     * click lambdas dismiss it through this field.
     */
    public ToolbarPopupMenu popupMenu;

    public MessagesList messagesList;

    /**
     * Voice message now playing. The whole immutable PlaybackState is swapped rather than edited,
     * and a url of null means idle. onCreate installs an all-null state, so later
     * playbackState.get().url reads never see a null state.
     */
    public final AtomicReference<PlaybackState> playbackState = new AtomicReference<>();
    /**
     * One player shared by every voice bubble; stopped in onStop, released and set to null in
     * onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /**
     * Wall-clock time of the last accepted message click; 0 until the first one, which turns the
     * debounce off.
     */
    public long lastClickTime;
    public ChatRoom chatRoom;
    public ChatUserInfo chatUser;

    /**
     * Created lazily by uploadMessages as a one-thread pool, so uploads run one at a time in the
     * order they were submitted.
     */
    public ExecutorService uploadExecutor;

    /**
     * Anchor that onAddAttachments passes to itemMenu, which shows the attachment menu at the
     * bottom of it.
     */
    public ImageView anchorView2;

    /**
     * spinnerLayout is hidden by hideSpinner. shadowLayout dims the screen while the voice
     * recorder overlay is open.
     */
    public RelativeLayout spinnerLayout, shadowLayout;
    public TextView spinnerText;

    /**
     * Non-null while a recorder overlay is open; showRecorder returns early in that case, and the
     * listener callbacks set it back to null.
     */
    public CardView recorderCard;
    /**
     * Its base is set when recording starts, so onFinished computes the recording length from it.
     */
    public Chronometer recordChronometer;
    public ImageButton recordIndicator;
    public AudioRecorder audioRecorder;

    /**
     * Set to this in onCreate and used as the Context for intents and the media player.
     */
    public CustomHolderMessagesActivity activityContext;

    public TouchImageView zoomImage;
    /**
     * Url of the image now shown full screen, or null. onSaveInstanceState stores it so the zoom
     * view comes back after recreation.
     */
    public String shownImageUrl;

    public EditPanelLight editPanel;
    /**
     * Volatile because MessagePoller reads it on its background thread; true from onStop until the
     * next onStart.
     */
    public volatile boolean isStopped;
    /**
     * Recomputed in onStart; onSubmit refuses text in a private room that has fewer than 2
     * members.
     */
    public int membersCount;
    /**
     * Set by onStop, so each later onStart reloads custom user names and refreshes every row. It
     * is false after onCreate, so the first start skips that refresh.
     */
    public boolean needsRefresh;
    /**
     * Set to this at the end of onCreate. The poller and the menu lambdas use it for
     * runOnUiThread, permission requests and intents.
     */
    public CustomHolderMessagesActivity hostActivity;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_chat_layout);

        zoomImage= findViewById(R.id.zoomInfoImage);

        anchorView2 = findViewById(R.id.anchor);

        editPanel = findViewById(R.id.editPanelLight);

        // Copies the application's lazySodium into the static base-class field only when that
        // field is still null.
        if (AGActionBarActivity.lazySodium == null) {
            AGActionBarActivity.lazySodium = AGApplication.lazySodium;
        }

        Bundle params = getIntent().getExtras();
        // Without extras or a "roomId" extra the screen finishes at once. The rest of onCreate,
        // and every later query by roomId, can therefore assume it is non-null.
        if(params!=null){
            roomId = params.getString("roomId", null);
        }
        if(roomId == null){
            finish();
            return;
        }

        spinnerLayout = findViewById(R.id.spinnerRL);
        spinnerText = findViewById(R.id.spinnerTV);
        shadowLayout = findViewById(R.id.shadowRL);

        messagesList = findViewById(R.id.messagesList);

        activityContext = this;

        // Resets base-class flags for this screen before any message is loaded.
        isCallEnabled = false;
        backgroundMusicStopped = false;

        // chatUser, fetched with a null id, is the user the adapter treats as sender of outgoing
        // rows and whose id every sent message carries.
        chatRoom =  chatDb.getChatRoomById(roomId);
        chatUser = chatDb.getChatUserById(null);

        // An idle state, so the playback checks in onAddAttachments and onMessageViewClick can
        // read .url right away.
        final PlaybackState playbackState2 = new PlaybackState(null, null, null);
        playbackState.set(playbackState2);

        mediaPlayer = new MediaPlayer();

        // Each incoming holder gets an avatar listener that calls showUserMenu(anchor, senderId).
        // Outgoing holders get no payload, so only other users' avatars open the user menu.
        CustomIncomingTextMessageViewHolder.Payload incomingTextPayload = new CustomIncomingTextMessageViewHolder.Payload();
        incomingTextPayload.avatarClickListener = this::showUserMenu;
        CustomIncomingImageMessageViewHolder.Payload incomingImagePayload = new CustomIncomingImageMessageViewHolder.Payload();
        incomingImagePayload.avatarClickListener = this::showUserMenu;

        CustomIncomingVoiceMessageViewHolder.Payload incomingVoicePayload = new CustomIncomingVoiceMessageViewHolder.Payload();
        incomingVoicePayload.avatarClickListener = this::showUserMenu;
        CustomIncomingVideoMessageViewHolder.Payload incomingVideoPayload = new CustomIncomingVideoMessageViewHolder.Payload();
        incomingVideoPayload.avatarClickListener = this::showUserMenu;

        // Pairs each content kind (text, image, voice, video) in each direction with its holder
        // class and layout. The adapter picks the outgoing variant when the message's user id
        // equals the id given to the adapter below.
        holders = new MessageHolders()
                .setIncomingTextConfig(
                        CustomIncomingTextMessageViewHolder.class,
                        R.layout.item_custom_incoming_text_message,
                        incomingTextPayload)
                .setOutcomingTextConfig(
                        CustomOutcomingTextMessageViewHolder.class,
                        R.layout.item_custom_outcoming_text_message)
                .setIncomingImageConfig(
                        CustomIncomingImageMessageViewHolder.class,
                        R.layout.item_custom_incoming_image_message,
                        incomingImagePayload)
                .setOutcomingImageConfig(
                        CustomOutcomingImageMessageViewHolder.class,
                        R.layout.item_custom_outcoming_image_message)
                .setIncomingVoiceConfig(
                        CustomIncomingVoiceMessageViewHolder.class,
                        R.layout.item_custom_incoming_voice_message,
                        incomingVoicePayload)
                .setOutcomingVoiceConfig(
                        CustomOutcomingVoiceMessageViewHolder.class,
                        R.layout.item_custom_outcoming_voice_message)
                .setIncomingVideoConfig(
                        CustomIncomingVideoMessageViewHolder.class,
                        R.layout.item_custom_incoming_video_message,
                        incomingVideoPayload)
                .setOutcomingVideoConfig(
                        CustomOutcomingVideoMessageViewHolder.class,
                        R.layout.item_custom_outcoming_video_message)
        ;

        // Static settings read by the holders: screen size class for sizing, and the label used
        // when a user has no name.
        MessageHolders.setScreenSize(AGActionBarActivity.screenSize);
        MessageHolders.setNoName(getResources().getString(R.string.chat_user_name_not_defined));

        // The adapter compares chatUser.id with each message's user id to split incoming from
        // outgoing. Clicks on the bubble, the image and the two arrow views all end in
        // onMessageViewClick, which tells them apart by their ids.
        messagesAdapter = new MessagesListAdapter<>(chatUser.id, holders, chatPresenter);
        messagesAdapter.registerViewClickListener(R.id.bubble, this);
        messagesAdapter.registerViewClickListener(R.id.image, this);
        messagesAdapter.registerViewClickListener(R.id.arrowUpLL, this);
        messagesAdapter.registerViewClickListener(R.id.arrowDownLL, this);
        messagesAdapter.setLoadMoreListener(this);
        messagesAdapter.enableSelectionMode(this);
        messagesList.setAdapter(messagesAdapter);

        // Sending text goes to onSubmit, and the attachment button goes to onAddAttachments.
        MessageInput input = findViewById(R.id.input);
        input.setInputListener(this);
        input.setAttachmentsListener(this);

        needsRefresh = false;

        hostActivity = this;
    }

    /**
     * The recorder listener of showRecorder; activity is the screen it records for.
     */
    public abstract class MessageHolderListener extends AudioRecorder.RecorderListener {
        public final CustomHolderMessagesActivity activity = CustomHolderMessagesActivity.this;
    }

    /**
     * Self-rescheduling poll that lives on one HandlerThread per onStart. It fetches new messages
     * from the server, stores them through ChatSyncHelper and pushes other users' new messages to
     * the UI.
     */
    public final class MessagePoller implements Runnable {
        public final CustomHolderMessagesActivity activity = CustomHolderMessagesActivity.this;
        /**
         * Reused for every request; "language" is fixed when the poller is built, and "from" is
         * refreshed before each fetch.
         */
        public final HashMap<String, Object> requestParams = new HashMap<>();
        public Handler handler;
        public HandlerThread thread;
        /**
         * 0 means no fetch yet. That forces the first fetch even when lastPartnerChatTime is 0,
         * and it skips the 10 s throttle.
         */
        public long lastFetchTime = 0;

        /**
         * handler must be bound to thread's looper, so postDelayed re-runs the poller on the same
         * thread, which run() quits when it stops.
         */
        public MessagePoller(Handler handler, HandlerThread thread) {
            requestParams.put("language", AppPreferences.instance.getCurrentLanguage());
            requestParams.put("from", AppPreferences.instance.getChatLastDateGetMessages());
            this.handler = handler;
            this.thread = thread;
        }

        @Override
        public final void run() {
            // onStart writes a new random string as the last chat name and puts it into the thread
            // name. A poller left from an earlier start no longer matches and quits. Example: a
            // start creates "abc_getMessagesFromServer", onStop and a quick onStart (which clears
            // isStopped) switch the name to "xyz", and the old poller's next run sees no "xyz" in
            // its name and ends.
            if (!isStopped && thread.getName().contains(AppData.getInstance().getLastChatName())) { //activity is alive
                try {
                    // Fetches only when sync is allowed and either this is the first fetch or
                    // lastPartnerChatTime is positive and more than 10 s have passed. Example:
                    // fetch at t, checks at t+4 s and t+8 s skip, t+12 s fetches. After the first
                    // fetch, a lastPartnerChatTime of 0 blocks fetching until it becomes positive
                    // again.
                    if (AppState.canSync() &&
                        (FirebaseService.lastPartnerChatTime > 0 || lastFetchTime == 0) &&
                        (lastFetchTime == 0 ||
                            (System.currentTimeMillis() - lastFetchTime) > 10_000)) {
                        // Kept so the flag below is cleared only if no newer timestamp arrived
                        // while the request was running.
                        long prevDate = FirebaseService.lastPartnerChatTime; //save previous date
                        // The helper holds the token statically, so it is set again before every
                        // request.
                        HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
                        //ensure "from" is the latest date from settings
                        requestParams.put("from", AppPreferences.instance.getChatLastDateGetMessages());
                        ResponseData response = HttpRequestHelper.sendPostRequest("https://chat-backend.example/rest/chat/getMessages", requestParams);
                        if (response != null) {
                            Map<String, Object> resp = response.getBody();
                            if (resp != null) {
                                // Read before processing the response, so messages inserted by
                                // processSyncResponse are exactly those newer than this date.
                                long lastMsgDate = chatDb.getLatestDateInMessagesByRoomId(roomId);
                                AtomicBoolean messagesReceived = new AtomicBoolean(false);

                                ChatSyncHelper.GetMessagesTask.processSyncResponse(resp, messagesReceived);
                                // Acts only when the sync reported new messages and loadCounter is
                                // 0, the same check that gates adapter updates in onSubmit and
                                // sendVideo.
                                if (messagesReceived.get() && loadCounter.get() == 0) {
                                    // Clears the flag only if it still holds the value seen before
                                    // the request, so a timestamp set meanwhile triggers another
                                    // fetch.
                                    if (FirebaseService.lastPartnerChatTime == prevDate) {
                                        FirebaseService.lastPartnerChatTime = 0;
                                    }
                                    // Excludes chatUser's own messages, which the send paths have
                                    // already added to the adapter themselves.
                                    ArrayList<Message> msgList = chatDb.getNotMyMessagesByRoomId(roomId, lastMsgDate, chatUser.id);

                                    if (!msgList.isEmpty()) {
                                        // Adapter changes must run on the main thread, so the
                                        // update is posted there as an ImageInfoClickListener
                                        // built from this poller, the list and 0.
                                        hostActivity.runOnUiThread(new ImageInfoClickListener(this, msgList, 0));
                                    }
                                }
                            }
                        }
                        // Set even when the response is null, so a failing request also waits out
                        // the 10 s throttle.
                        lastFetchTime = System.currentTimeMillis();
                    }
                    // The poll runs every 4 s whether or not a fetch happened, and the 10 s
                    // throttle above limits the real requests.
                    handler.postDelayed(this, 4_000);
                } catch (Exception je) {
                    Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
                }
            } else {
                // Ends this poller's thread once the screen is stopped or a newer poller has taken
                // over.
                thread.quit();
            }
        }
    }

    /**
     * Turns a stored image ChatMessage into a chatkit Message whose image path is
     * CHAT_DIRECTORY/uri. addToStart with true inserts it as the newest row and scrolls to it.
     */
    public static void addImageMessage(CustomHolderMessagesActivity chatContext, ChatMessage chatMessage) {
        User user = new User(chatMessage.senderId, "", "currently_not_used", true);
        Message message = new Message(chatMessage.id, user, null);

        Message.Image image = new Message.Image(CHAT_DIRECTORY + File.separator + chatMessage.uri);

        message.setImage(image);

        chatContext.messagesAdapter.addToStart(message, true);
    }

    /**
     * Same as addImageMessage for video. The duration passed on is what createAndStoreMessage
     * stored, which for videos is the file size in kilobytes.
     */
    public final void addVideoMessage(ChatMessage chatMessage) {
        User user = new User(chatMessage.senderId, "", "currently_not_used", true);
        Message message = new Message(chatMessage.id, user, null);

        Message.Video video = new Message.Video(CHAT_DIRECTORY + File.separator + chatMessage.uri, chatMessage.duration);
        message.setVideo(video);

        messagesAdapter.addToStart(message, true);
    }

    @Override
    public final void onAddAttachments() {
        try {
            currentRandomString = null;
            FileUtils.createDirectory(ChatHistoryActivity.CHAT_DIRECTORY);
            if (playbackState.get().url != null) {
                showPlayIcon(playbackState.get().view, playbackState.get().senderId);
                mediaPlayer.stop();
            }

            ImageView iv = anchorView2;
            itemMenu(iv);
        } catch (Exception je) {
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
        }
    }

    @Override
    public final void onMessageViewClick(View view, IMessage message) {

        long time2 = System.currentTimeMillis();
        //to prevent double clicking
        if (((time2-lastClickTime)< 2_000) && (lastClickTime != 0)) {
            return;
        }
        lastClickTime = time2;

        // Despite the variable name, this holds the message id; the download dialog listeners
        // receive it.
        String senderId = ((Message)message).getId();

        //video message
        if ((((Message)message).getVideoUrl() != null) &&  (view instanceof ViewGroup) && view.toString().contains("bubble")) {
            try {
                String videoUrl = ((Message) message).getVideoUrl();
                // No local file: offline shows a toast, a "<path>_" file means a download is
                // running, and otherwise a confirm dialog offers the download. Its positive button
                // gets the clicked view, the path and the message id; the negative button only
                // closes the dialog.
                if (! new File(videoUrl).exists()) {
                    if (!AppState.instance.isNetworkAvailable()) {
                        showToast(getString(R.string.hotel_info_network_unavaliable));
                    }
                    else if (new File(videoUrl + "_").exists()) { //if download is in progress
                        showToast(getString(R.string.hotel_info_loading_information));
                    }
                    else {
                        String title = getString(R.string.chat_video_title);
                        String message2 = getString(R.string.chat_video_download);
                        String positiveAnswer = getString(android.R.string.yes);
                        String negativeAnswer = getString(android.R.string.cancel);

                        final Dialog loadContentDialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, title, message2,
                                positiveAnswer, negativeAnswer, new VideoSendClickListener(this, view, videoUrl, senderId),
                                new EmptyClickListener(), R.layout.alert_dialog);
                        loadContentDialog.setCanceledOnTouchOutside(false);
                        loadContentDialog.show();
                    }
                }
                else {
                    //show media player
                    Intent intent = new Intent(this, SlideShowChatActivity.class);
                    intent.putExtra("videoUrl", videoUrl);
                    startActivity(intent);
                }
            }
            catch (Exception je)
            {
                showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
            }
        }


        //audio message
        if ((((Message)message).getVoiceUrl() != null) &&  (view instanceof ViewGroup) && view.toString().contains("bubble")) {
            try {
                String voiceUrl = ((Message) message).getVoiceUrl();
                // Only one voice message plays at a time. Clicking another one while something
                // plays shows a toast and returns, skipping the branches below.
                if ((playbackState.get().url != null) && (!voiceUrl.equals(playbackState.get().url))) {
                    showToast(getString(R.string.chat_stop_previous_voice));
                    return;
                }
                else {
                    if (!new File(voiceUrl).exists()) {
                        if (!AppState.instance.isNetworkAvailable()) {
                            showToast(getString(R.string.hotel_info_network_unavaliable));
                        }
                        else if (new File(voiceUrl + "_").exists()) { //if download is in progress
                            showToast(getString(R.string.hotel_info_loading_information));
                        }
                        else {
                            String title = getString(R.string.chat_audio_title);
                            String message2 = getString(R.string.chat_audio_download);
                            String positiveAnswer = getString(android.R.string.yes);
                            String negativeAnswer = getString(android.R.string.cancel);

                            final Dialog loadContentDialog = AlertDialogBuilder.instance.buildWithTwoButtons(this, title, message2,
                                    positiveAnswer, negativeAnswer, new AudioOptionClickListener(this, view, voiceUrl, senderId),
                                    new NoOpClickListener(), R.layout.alert_dialog);
                            loadContentDialog.setCanceledOnTouchOutside(false);
                            loadContentDialog.show();
                        }
                    }
                    else {
                        //play or stop
                        ViewGroup vg = (ViewGroup)view;
                        // Looks for the play button among the bubble's children, from last to
                        // first. If this url is playing, it stops and restores the icon; otherwise
                        // it starts playback. The sender id looked up here chooses the white or
                        // black icon.
                        for (int i = vg.getChildCount()-1; i >= 0; i-- ) {
                            View v = vg.getChildAt(i);
                            if (v.toString().contains("play_button")) {
                                ImageView playPauseButton = (ImageView) v;
                                String myMessage = chatDb.getSenderIdByMessageId(((Message) message).getId());
                                if ((playbackState.get().url != null) && (voiceUrl.equals(playbackState.get().url))) { //stop
                                    showPlayIcon(playPauseButton, myMessage);
                                    mediaPlayer.stop();
                                    return;
                                } else { //play
                                    playAudio(voiceUrl, playPauseButton, myMessage);
                                }
                                break;
                            }
                        }
                    }
                }
            }
            catch (Exception je)
            {
                showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
            }
        }

        //image zoom
        if ((((Message)message).getImageUrl() != null) && (view != null) && (view.toString().contains("image"))) {
            try {
                String uri = ((Message) message).getImageUrl();
                Glide.with(this).load(uri).into(zoomImage);
                zoomImage.setVisibility(View.VISIBLE);
                shownImageUrl = uri;
            }
            catch (Exception je)
            {
                showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
                zoomImage.setVisibility(View.GONE);
                shownImageUrl = null;
            }

        }

        // The arrow rows load more history: 1 for the up arrow, 2 for the down arrow (onStart uses
        // 0).
        if ((view instanceof LinearLayout) && (view.toString().contains("arrowUpLL"))) {
            loadMessages(1);
        }

        if ((view instanceof LinearLayout) && (view.toString().contains("arrowDownLL"))) {
            loadMessages(2);
        }
    }

    /**
     * Shows the spinner of the message and downloads its media file on a background thread.
     */
    public static void downloadFileInBackground(CustomHolderMessagesActivity chatContext, final View view, String type, String remoteUrl, String localPath, String fileName, String messageId) {
        //show spinner
        View v2 = (RelativeLayout) view.getParent();
        ProgressBar pb = v2.findViewById(R.id.spinner);
        if (pb != null) {
            pb.setVisibility(View.VISIBLE);
        }

        // Each download gets its own HandlerThread, so several can run at once.
        // DownloadMediaRunnable receives the thread together with the views, paths and message id.
        String str = AppData.getInstance().getRandomString();
        final HandlerThread thread = new HandlerThread(str + "_downloadFile");

        thread.start();
        Handler handler = new Handler(thread.getLooper());
        handler.post(new DownloadMediaRunnable(chatContext, type, remoteUrl, localPath, fileName, chatContext, pb, messageId, view, thread));
    }

    /**
     * Called when a media download has finished: opens the video or plays/stops the voice message.
     */
    public static void onFileDownloaded(CustomHolderMessagesActivity chatContext, ProgressBar pb, String type, Activity context, String fileUrl, View view, String messageId) {
        // type strings match those from createAndStoreMessage. Other types only hide the spinner.
        if (pb != null) {
            pb.setVisibility(View.GONE);
        }
        if (type.equals("VIDEO")) {
            Intent intent = new Intent(context, SlideShowChatActivity.class);
            intent.putExtra("videoUrl", fileUrl);
            chatContext.startActivity(intent);
        } else if (type.equals("AUDIO")) {
            // Same play/stop toggle as a click on a local voice file: if fileUrl is already
            // playing, it stops; otherwise it plays. It returns after the first play button found.
            try {
                ViewGroup vg = (ViewGroup) view;
                for (int i = vg.getChildCount() - 1; i >= 0; i--) {
                    View v = vg.getChildAt(i);
                    if (v.toString().contains("play_button")) {
                        ImageView playPauseButton = (ImageView) v;
                        String myMessage = chatContext.chatDb.getSenderIdByMessageId(messageId);
                        if ((chatContext.playbackState.get().url != null) && (fileUrl.equals(chatContext.playbackState.get().url))) { //stop
                            chatContext.showPlayIcon(playPauseButton, myMessage);
                            chatContext.mediaPlayer.stop();
                            return;
                        }
                        chatContext.playAudio(fileUrl, playPauseButton, myMessage);
                        return;
                    }
                }
            } catch (Exception je) {
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
                showToast(chatContext.getString(R.string.something_went_wrong));
            }
        }
    }

    public final void showUserMenu(ImageView anchorView, String senderId){
        if(senderId == null){
            return;
        }
        try {
            ChatUserInfo chatUserInfo = chatDb.getChatUserById(senderId);
            if (chatUserInfo == null) {
                showToast(getResources().getString(R.string.object_not_found));
                return;
            }

            popupMenu = new ToolbarPopupMenu(this, AGActionBarActivity.screenSize, true,
                    R.layout.layout_toolbar_grey_popup_menu, anchorView);
            popupMenu.restoreIconOnDismiss = false;
            // Icon size grows with the screen size class: 2 gives 70, 3 gives 80.
            int logoOffset = 10 * AGActionBarActivity.screenSize + 50;

            String txt1 = getResources().getString(R.string.chat_user_profile);
            popupMenu.addDrawableItem(0, txt1,
                    R.drawable.user_silhouette, logoOffset, logoOffset, 0);

            // A null result (no one-to-one room yet) or a different room shows the item, so the
            // user is never offered the room they are already in.
            String chatRoomId2 = chatDb.getChatRoomIdWithMeAndOneMember(chatUser.id, senderId, chatRoom.hotelId);
            if (chatRoomId2 == null || ! chatRoomId2.equals(chatRoom.id)) {
                String txt2 = getResources().getString(R.string.chat_send_direct);
                popupMenu.addDrawableItem(1, txt2,
                        R.drawable.add_to_chat, logoOffset, logoOffset, 0);
            }

            boolean userAlreadyMember = true;
            String chatRoomsIds = "";
            ArrayList<ChatRoom> chatRooms = chatDb.getChatRoomsByHotelIdAndOwnerId(chatRoom.hotelId, chatUser.id);
            if (!chatRooms.isEmpty()) {
                List<ChatRoom> chatRooms2 = chatDb.getChatRoomsByMemberId(chatUserInfo.id, chatRoom.hotelId);
                for (ChatRoom m: chatRooms2) {
                    chatRoomsIds += m.id + ",";
                }
                for (ChatRoom chr: chatRooms) {
                    if (!chatRoomsIds.contains(chr.id)) {
                        userAlreadyMember = false;
                        break;
                    }
                }
            }
            if (!userAlreadyMember) {
                String txt3 = getResources().getString(R.string.chat_add_to_room);
                popupMenu.addDrawableItem(2, txt3,
                        R.drawable.chat_2_128, logoOffset, logoOffset, 0);
            }

            ChatHotel chatHotel = chatDb.getChatHotelById(chatRoom.hotelId);
            if (chatHotel != null) {
                if (chatHotel.callsEnabled != null && chatHotel.callsEnabled.equals("true")) {
                    popupMenu.addDrawableItem(3, getResources().getString(R.string.start_audio_call),
                            R.drawable.ic_audio_call, logoOffset, logoOffset, 0);
                    popupMenu.addDrawableItem(4, getResources().getString(R.string.start_video_call),
                            R.drawable.ic_video_call, logoOffset, logoOffset, 0);
                }
            }

            // Effectively final copy so the lambda can capture it and pass it to the room list.
            final String memberRoomsIds = chatRoomsIds;
            // menuItem.order is the first argument given to addDrawableItem, so each case handles
            // one of the items added above.
            popupMenu.itemClickListener = (menuItem, view) -> {
                switch (menuItem.order) {
                    case 0: {
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();

                        // The profile screen gets the user, the current room and its hotel.
                        Intent intent = new Intent(activityContext, ChatUserProfileActivity.class);
                        intent.putExtra("chatUserId", senderId);
                        intent.putExtra("chatRoomId", roomId);
                        intent.putExtra("hotelIdExtras", chatRoom.hotelId);
                        startActivity(intent);

                        break;
                    }
                    case 1: {
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();

                        // Checks again at click time. If a one-to-one room exists by now, it opens
                        // that room instead of making a new one.
                        String oneMemberRoomId = chatDb.getChatRoomIdWithMeAndOneMember(chatUser.id, senderId, chatRoom.hotelId);
                        if (oneMemberRoomId != null) {
                            Intent intent = new Intent(this, CustomHolderMessagesActivity.class);
                            intent.putExtra("roomId", oneMemberRoomId);
                            startActivity(intent);
                            break;
                        }

                        // Creates a private two-member room. keysStr[0] goes into the room, and
                        // keysStr[1] is stored both with the room in chatDb and in the
                        // "cipherKeys" preference map under the new room id. Anything but exactly
                        // two strings aborts with a toast.
                        Map<String, String> cipherKeys = AppPreferences.instance.getJsonMap("cipherKeys");

                        ChatRoom chatRoom2 = null;
                        try {
                            String[] keysStr = generateKeyPair();
                            if (keysStr == null || keysStr.length != 2) {
                                showToast(getString(R.string.error_try_again));
                                break;
                            }

                            //assign id to new chat room
                            long now = System.currentTimeMillis();
                            // Room id is a random UUID plus "_" and the creation time in
                            // milliseconds.
                            String chatRoomId = UUID.randomUUID().toString() + "_" + now;

                            //let 2 users join room
                            HashSet<String> members2 = new HashSet<>();
                            members2.add(chatUser.id);
                            members2.add(senderId);

                            //fill up new chat room object data
                            chatRoom2 = new ChatRoom();
                            chatRoom2.id = chatRoomId;
                            chatRoom2.name = "";
                            chatRoom2.isPublic = "false";
                            chatRoom2.createdAt = now;
                            chatRoom2.ownerId = chatUser.id;
                            chatRoom2.hotelId = chatRoom.hotelId;
                            chatRoom2.isBlocked = "false";
                            chatRoom2.publicKey = keysStr[0];

                            //insert chat room entry
                            int n = chatDb.insertChatRoomByMyOwn(chatRoom2, members2, keysStr[1]);
                            // A zero result counts as failure, and any partly written room is
                            // deleted. The catch below deletes it the same way when chatRoom2 was
                            // already built.
                            if (n == 0) {
                                showToast(getResources().getString(R.string.something_went_wrong));
                                chatDb.deleteRoom(chatRoom2.id);
                                break;
                            }

                            //save the room key in preferences
                            cipherKeys.put(chatRoomId, keysStr[1]);
                            AppPreferences.instance.putJsonMap(cipherKeys, "cipherKeys");

                            Intent intent = new Intent(this, CustomHolderMessagesActivity.class);
                            intent.putExtra("roomId", chatRoomId);
                            startActivity(intent);

                        } catch (Exception je) {
                            showToast(getResources().getString(R.string.something_went_wrong));
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
                            if (chatRoom2 != null) {
                                chatDb.deleteRoom(chatRoom2.id);
                            }
                        }
                        break;
                    }

                    case 2: {
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();

                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();

                        // The room list receives the user, the current room, the user's label and
                        // the comma string of rooms they already belong to.
                        Intent intent = new Intent(hostActivity, ChatRoomsListActivity.class);
                        intent.putExtra("userId", senderId);
                        intent.putExtra("roomId",  roomId);
                        intent.putExtra("userName", chatUserInfo.label);
                        intent.putExtra("chatRoomsIdsWhereThisUserIsAlreadyMember", memberRoomsIds);

                        startActivity(intent);
                        break;
                    }

                    case 3: {
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        // Item 3 (audio call) passes true as the last argument, and item 4 (video
                        // call) passes false.
                        showMessageOnUiThread(chatUser.id, chatUserInfo.id, null, true);
                        break;
                    }

                    case 4: {
                        menuItem.gravity = R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();

                        showMessageOnUiThread(chatUser.id, chatUserInfo.id, null, false);
                        break;
                    }

                    default: break;
                }

                return true;
            };

            popupMenu.showAtAnchor(anchorView, AGActionBarActivity.screenSize, getResources().getConfiguration().orientation,
                    R.color.color_white_true);
        } catch (Exception je1) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Attachment menu: switches the attachment button to a close icon and offers items 0 to 5,
     * which are image pick, video pick, photo, voice recording, video recording and room profile.
     */
    private void itemMenu(View anchorView) {
        try {
            ImageView attachmentButton = findViewById(R.id.attachmentButton);
            if (attachmentButton != null) {
                attachmentButton.setImageResource(R.drawable.menu_close_icon);
            }
            attachmentButton.invalidate();

            String[] menuItems = getResources().getStringArray(R.array.view_types_dialog);

            popupMenu = new ToolbarPopupMenu(this, AGActionBarActivity.screenSize, true,
                    R.layout.layout_toolbar_grey_popup_menu, attachmentButton);
            int logoOffset = 10 * AGActionBarActivity.screenSize + 50;

            popupMenu.addDrawableItem(0, menuItems[0], com.cyrotia.audioguide.london.R.drawable.stack_of_photos_128,
                    logoOffset, logoOffset, 0);
            popupMenu.addDrawableItem(1, menuItems[1], com.cyrotia.audioguide.london.R.drawable.stack_of_photos_128,
                    logoOffset, logoOffset, 0);
            popupMenu.addDrawableItem(2, menuItems[2], com.cyrotia.audioguide.london.R.drawable.camera_128,
                    logoOffset, logoOffset, 0);
            popupMenu.addDrawableItem(3, menuItems[3], com.cyrotia.audioguide.london.R.drawable.microphone_128,
                    logoOffset, logoOffset, 0);
            popupMenu.addDrawableItem(4, menuItems[4], com.cyrotia.audioguide.london.R.drawable.video_128,
                    logoOffset, logoOffset, 0);
            popupMenu.addDrawableItem(5, menuItems[5], R.drawable.pencil_red,
                    logoOffset, logoOffset, 0);

            popupMenu.itemClickListener = (menuItem, view) -> {
                Intent intent;
                switch (menuItem.order) {
                    case 0: {
                        menuItem.gravity = com.cyrotia.audioguide.london.R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        // Request codes tie a permission result back to its action: 12 image pick,
                        // 11 video pick, 4 photo, 6 video recording. onRequestPermissionsResult
                        // repeats the action when permission is granted.
                        if (AndroidCompat.checkSelfPermissionCompat(hostActivity, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            PermissionHelper.requestPermissionsCompat(hostActivity, new String[] {READ_EXTERNAL_STORAGE}, 12);
                            break;
                        }

                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("image/*");
                        try {
                            imageFileLauncher.launch(intent);
                        } catch (Exception je1) {
                            showToast(getResources().getString(R.string.something_went_wrong));
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
                        }
                        break;
                    }

                    case 1: {
                        menuItem.gravity = com.cyrotia.audioguide.london.R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        if (AndroidCompat.checkSelfPermissionCompat(hostActivity, READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            PermissionHelper.requestPermissionsCompat(hostActivity, new String[] {READ_EXTERNAL_STORAGE}, 11);
                            break;
                        }

                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("video/*");
                        try {
                            videoFileLauncher.launch(intent);
                        } catch (Exception je1) {
                            showToast(getResources().getString(R.string.something_went_wrong));
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
                        }
                        break;
                    }

                    case 2: {
                        menuItem.gravity = com.cyrotia.audioguide.london.R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        if (!AppState.instance.hasCamera()) {
                            showToast(getResources().getString(R.string.camera_unavaliable));
                            break;
                        }

                        // Runtime camera permission exists only from API 23, so older devices go
                        // straight to the capture.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 4);

                                break;
                            }
                        }

                        takePhoto();

                        break;
                    }

                    case 3: {
                        menuItem.gravity = com.cyrotia.audioguide.london.R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        // Without microphone permission a dialog is shown first, and its positive
                        // button is handled by RecordPermissionClickListener.
                        if (!hasPermissions(new String[]{RECORD_AUDIO})) {
                            String microphoneAccess2 = getString(R.string.microphone_access);
                            AlertDialogBuilder.instance.buildWithPositiveLayout(this,
                                    "",
                                    microphoneAccess2,
                                    getString(android.R.string.yes), new RecordPermissionClickListener(hostActivity),
                                    R.layout.alert_dialog_planning).show();
                            break;
                        }
                        showRecorder();
                        break;
                    }

                    case 4: {
                        menuItem.gravity = com.cyrotia.audioguide.london.R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();
                        if (!AppState.instance.hasCamera()) {
                            showToast(getResources().getString(R.string.camera_unavaliable));
                            break;
                        }

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                                requestPermissions(new String[]{android.Manifest.permission.CAMERA}, 6);

                                break;
                            }
                        }

                        recordVideo();
                        break;
                    }

                    case 5: {
                        menuItem.gravity = com.cyrotia.audioguide.london.R.color.color_very_light_gray;
                        popupMenu.popupWindow.dismiss();

                        intent = new Intent(activityContext, ChatRoomProfileActivity.class);
                        intent.putExtra("roomId", roomId);
                        startActivity(intent);
                        break;
                    }

                    default: break;
                }
                return true;
            };

            // Shown below the anchor given by onAddAttachments, while the close icon was set on
            // the attachment button itself.
            popupMenu.showAtBottom(anchorView,
                    AGActionBarActivity.screenSize, getResources().getConfiguration().orientation);
        }
        catch(Exception je1)
        {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }


    /**
     * The voice message currently playing, if any.
     */
    public static final class PlaybackState {
        public final String url; //url is the voice message
        public final ImageView view; //view is the play/pause icon
        public final String senderId; //senderId is used in showing the play/pause button

        /**
         * An all-null instance is the idle state. showPlayIcon installs one each time it resets an
         * icon.
         */
        public PlaybackState(String url, ImageView view, String senderId) {
            this.url = url;
            this.view = view;
            this.senderId = senderId;
        }
    }

    /**
     * Returns the voice state to idle and sets the play icon: white on my own bubbles, black on
     * others'. With a null button or sender it changes nothing, not even the state. Callers stop
     * the player themselves.
     */
    public final void showPlayIcon(ImageView playPauseButton, String myMessage) {
        if ((playPauseButton != null) && (myMessage != null)) {
            final PlaybackState playbackState2 = new PlaybackState(null, null, null);
            playbackState.set(playbackState2);
            playPauseButton.setImageResource(myMessage.equals(chatUser.id) ? R.drawable.chat_play_white : R.drawable.chat_play_black);
        }
    }

    /**
     * reset() returns the shared player to its idle state, so a new source can be set even if
     * another clip played before. prepare() runs synchronously on the calling thread. The new
     * state is stored before the stop icon is shown, and the completion listener puts the play
     * icon and idle state back when the clip ends.
     */
    public final void playAudio(String voiceUrl, ImageView playPauseButton, String myMessage) {
        try {
            Uri uri = Uri.parse(voiceUrl);
            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setDataSource(activityContext, uri);
            mediaPlayer.prepare();
            mediaPlayer.start();
            final PlaybackState playbackState2 = new PlaybackState(voiceUrl, playPauseButton, myMessage);
            playbackState.set(playbackState2);
            if (myMessage.equals(chatUser.id)) {
                playPauseButton.setImageResource(R.drawable.chat_stop_white);
            } else {
                playPauseButton.setImageResource(R.drawable.chat_stop_black);
            }

            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    showPlayIcon(playPauseButton, myMessage);
                }
            });
        }
        catch(Exception je2) {
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je2);
            // On any failure the icon and state go back to idle and the player is stopped.
            showPlayIcon(playPauseButton, myMessage);
            mediaPlayer.stop();
        }
    }

    /**
     * Result launchers are registered as field initializers, during construction, because the
     * Activity Result API requires registration before the activity reaches STARTED.
     */
    public ActivityResultLauncher<Intent> videoLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onVideoCaptured);

    /**
     * A camera photo result goes to ImageCaptureResultCallback with 2, and a picked image goes to
     * ImagePickResultCallback with 1.
     */
    public ActivityResultLauncher<Intent> imageCaptureLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ImageCaptureResultCallback(this, 2));

    public ActivityResultLauncher<Intent> imageFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ImagePickResultCallback(this, 1));

    public ActivityResultLauncher<Intent> videoFileLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            this::onVideoPicked);

    /**
     * Result of VideoWithSurfaceVwActivity: the recording CHAT_DIRECTORY/<currentRandomString>-original.mp4
     * is converted and sent on a background thread.
     */
    public final void onVideoCaptured(ActivityResult result) {
        // Read from the static field. A cancelled result or a null name, for example after
        // onAddAttachments cleared it, leaves nothing to convert.
        String name = currentRandomString;
        if (result.getResultCode() != Activity.RESULT_OK || name == null) {
            return;
        }
        File file = new File(CHAT_DIRECTORY + File.separator + name + "-original.mp4");
        // The conversion runs on its own HandlerThread named after the file, and
        // ConvertVideoRunnable receives that thread.
        HandlerThread thread = new HandlerThread(name + "_convertVideo");
        thread.start();
        new Handler(thread.getLooper()).post(new ConvertVideoRunnable(this, name, file, thread));
    }

    /**
     * Result of the video picker: the picked video is copied into the chat directory, then
     * converted and sent on a background thread.
     */
    public final void onVideoPicked(ActivityResult result) {
        if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
            return;
        }
        // The same UUID+millis naming as takePhoto and recordVideo, so the copy and the converted
        // file share one base name.
        String name = UUID.randomUUID().toString() + System.currentTimeMillis();
        File file = new File(CHAT_DIRECTORY + File.separator + name + "-original.mp4");
        try {
            FileUtils.createDirectory(CHAT_DIRECTORY);
            // Copies the picked content in 8 KB chunks until read returns 0 or -1. If opening or
            // copying fails, the method shows a toast and returns before any conversion starts.
            try (java.io.InputStream in = getContentResolver().openInputStream(result.getData().getData());
                 FileOutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
            }
        } catch (Exception je) {
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
            return;
        }
        HandlerThread thread = new HandlerThread(name + "_convertVideo");
        thread.start();
        new Handler(thread.getLooper()).post(new ConvertVideoRunnable(this, name, file, thread));
    }

    private void takePhoto() {
        // The camera app writes the photo to CHAT_DIRECTORY/<name>-original.jpg through this app's
        // ".fileprovider" authority. The name stays in currentRandomString, and deleteMediaFiles
        // removes files by the same naming.
        currentRandomString = UUID.randomUUID().toString() + System.currentTimeMillis();
        File camFile = new File(CHAT_DIRECTORY + File.separator + currentRandomString + "-original.jpg");
        Uri outputUri = FileProvider.getUriForFile(activityContext,
                AGApplication.appContext.getPackageName() + ".fileprovider", camFile);
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        i.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
        try {
            imageCaptureLauncher.launch(i);
        }
        catch(Exception je){
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
        }
    }

    private void recordVideo() {
        // The new name goes to the recorder screen as "justGeneratedRandomString" and is also kept
        // in currentRandomString, which onVideoCaptured uses to find "<name>-original.mp4".
        String currentRandomString2 = UUID.randomUUID().toString() + System.currentTimeMillis();
        Intent intent = new Intent(this, VideoWithSurfaceVwActivity.class);

        currentRandomString = currentRandomString2; //save for recognizing the result
        Bundle bundle = new Bundle();
        bundle.putString("justGeneratedRandomString", currentRandomString2);
        intent.putExtras(bundle);
        try {
            videoLauncher.launch(intent);
        }
        catch(Exception je){
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
        }
    }

    /**
     * Shows a floating voice recorder card over the whole window. While recorderCard is non-null a
     * second call does nothing. recordId (UUID + millis) names the audio file "<recordId>.mp4" and
     * the upload thread.
     */
    public final void showRecorder() {
        if (recorderCard != null) {
            return;
        }
        if (shadowLayout != null) {
            shadowLayout.setVisibility(View.VISIBLE);
            shadowLayout.invalidate();
        }
        // The overlay is added to the window's decor view so it sits above the whole layout. A
        // decor view that is not a ViewGroup cannot hold it.
        View decorView = getWindow().getDecorView();
        final ViewGroup rootView;
        if (decorView instanceof ViewGroup) {
            rootView = (ViewGroup) decorView;
        }
        else {
            return;
        }

        final long justGenTime = System.currentTimeMillis();
        final String recordId = UUID.randomUUID().toString() + justGenTime;
        try {
            LayoutInflater inflater = LayoutInflater.from(this);

            View soundRecorderLayout = inflater.inflate(R.layout.sound_recorder_layout, null);
            if (soundRecorderLayout == null) {
                return;
            }

            recorderCard = soundRecorderLayout.findViewById(R.id.recorderCardView);
            if (recorderCard != null) {
                soundRecorderLayout.bringToFront();
                rootView.addView(soundRecorderLayout);

                ViewGroup.MarginLayoutParams params;
                // The card is centred with params matching the decor view's type: RelativeLayout
                // rules in that case, otherwise FrameLayout gravity.
                if (decorView instanceof RelativeLayout) {
                    params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((RelativeLayout.LayoutParams) params).addRule(RelativeLayout.CENTER_IN_PARENT);
                    recorderCard.setLayoutParams(((RelativeLayout.LayoutParams) params));
                }
                else {
                    params = new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    ((FrameLayout.LayoutParams) params).gravity = Gravity.CENTER;
                    recorderCard.setLayoutParams(((FrameLayout.LayoutParams) params));
                }

                ImageView recordStartImage = soundRecorderLayout.findViewById(R.id.recordStartImage);
                ImageView recordStopImage = soundRecorderLayout.findViewById(R.id.recordStopImage);
                recordChronometer = soundRecorderLayout.findViewById(R.id.recordProgress);
                recordIndicator = soundRecorderLayout.findViewById(R.id.recordIndicator);
                recordIndicator.setEnabled(false);
                ImageView closeSoundRecorder = soundRecorderLayout.findViewById(R.id.closeSoundRecorder);

                closeSoundRecorder.setImageResource(R.drawable.ic_cancel_white);
                recordStartImage.setImageResource(R.drawable.ic_record_start);
                recordStopImage.setImageResource(R.drawable.ic_record_stop);

                //audio recorder driven by the start and stop images
                AudioRecorder recorder = new AudioRecorder(this, recordStartImage, recordStopImage, null);
                this.audioRecorder = recorder; //save to stop in onDestroy
                recorder.listener = new MessageHolderListener() {
                    @Override
                    public void onFinished() { // finished successfully
                        try {
                            if (shadowLayout != null) {
                                shadowLayout.setVisibility(View.GONE);
                                shadowLayout.invalidate();
                            }

                            recordChronometer.stop();
                            recordIndicator.setEnabled(false);
                            if (recorderCard != null) {
                                recorderCard.setVisibility(View.GONE);
                            }
                            recordChronometer.setText("00:00");

                            String filePath = CustomHolderMessagesActivity.this.audioRecorder.outputPath;
                            if (filePath != null) {
                                File audioFile = new File(filePath);
                                if (audioFile.length() > 10485760L) {
                                    float v1 = audioFile.length() / 1048576f;
                                    int megabytes = (int) v1;
                                    String msg = String.format(getResources().getString(R.string.chat_file_too_large), megabytes + "", "10");
                                    showToast(msg);
                                    try {
                                        audioFile.delete();
                                    } catch (Exception je1) {
                                    }
                                } else {
                                    long recordingLength = SystemClock.elapsedRealtime() - recordChronometer.getBase();
                                    final int recordingLengthSeconds = (int) (recordingLength / 1000); //milliseconds into seconds
                                    // Processing runs on a new HandlerThread named recordId.
                                    // VideoClickListener receives this listener, the id, the
                                    // length in seconds and the thread.
                                    HandlerThread thread = new HandlerThread(recordId);
                                    thread.start();
                                    Handler handler = new Handler(thread.getLooper());
                                    handler.post(new VideoClickListener(this, recordId, recordingLengthSeconds, thread));
                                }
                            } else {
                                showToast(CustomHolderMessagesActivity.this.getResources().getString(R.string.object_not_found));
                            }
                            // Clearing the card lets showRecorder open a new recorder. The catch
                            // below clears it as well.
                            recorderCard = null;
                        }  catch (Exception je1) {
                            if (recorderCard != null) {
                                recorderCard = null;
                            }
                            runOnUiThread(new TaskRunnable(this,5));

                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
                        }
                    }

                    @Override
                    public void onCancelled() { // cancelled
                        try {
                            if (shadowLayout != null) {
                                shadowLayout.setVisibility(View.GONE);
                                shadowLayout.invalidate();
                            }

                            recordChronometer.stop();
                            recordIndicator.setEnabled(false);
                            if (recorderCard != null) {
                                recorderCard.setVisibility(View.GONE);
                            }
                            recordChronometer.setText("00:00");

                            recorderCard = null;
                        }  catch (Exception je1) {
                            if (recorderCard != null) {
                                recorderCard = null;
                            }
                            runOnUiThread(new BackgroundTaskRunnable(this,5));

                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
                        }
                    }

                    @Override
                    public void onStarted() {
                        // Sets the output path before timing starts, and the chronometer base set
                        // here is what onFinished subtracts from.
                        try {
                            //start recording
                            FileUtils.createDirectory(CHAT_DIRECTORY);
                            String recorderOutput = CHAT_DIRECTORY + File.separator + recordId + ".mp4";
                            audioRecorder.outputPath = recorderOutput;
                            recordChronometer.setBase(SystemClock.elapsedRealtime());
                            recordChronometer.start();
                            recordIndicator.setEnabled(true);
                        } catch (Exception je1) {
                            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
                        }
                    }
                };
                recorder.initialize();

                // The close icon releases the recorder with the same call that onDestroy uses.
                closeSoundRecorder.setOnClickListener(new View.OnClickListener() { //Stop recording if it is running
                    @Override
                    public void onClick(View v) {
                        AudioRecorder r = audioRecorder;
                        if (r != null) {
                            r.release(true);
                        }
                    }
                });
            }

            // Shown only after the card is laid out and the recorder is wired.
            recorderCard.setVisibility(View.VISIBLE);
        }  catch (Exception je1) {
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
            if (shadowLayout != null) {
                shadowLayout.setVisibility(View.GONE);
                shadowLayout.invalidate();
            }
        }
    }

    /**
     * Builds and stores one of my outgoing media messages. id is the base name and uri is the file
     * name under CHAT_DIRECTORY. insertMessageOrThrow lets a database failure reach the caller.
     */
    public final ChatMessage createAndStoreMessage(String randomString, String type, String extension, int voiceLength) {
        ChatMessage chatMessage = new ChatMessage();
        chatMessage.id = randomString;
        chatMessage.roomId = roomId;
        chatMessage.senderId = chatUser.id;
        chatMessage.uri = randomString + extension;
        chatMessage.type = type;
        long now = System.currentTimeMillis();
        chatMessage.createdAt = now;
        chatMessage.updatedAt = now;
        //duration for voice messages, size in kilobytes for videos
        if (type.equals("AUDIO")) {
            chatMessage.duration = voiceLength;
        } else if (type.equals("VIDEO")) {
            chatMessage.duration = (int) (new File(CHAT_DIRECTORY + File.separator + randomString + extension).length() / 1024.0F);
        }
        chatMessage.hotelId = chatRoom.hotelId;
        chatMessage.blocked = "false";
        chatMessage.deleted = "false";
        chatDb.insertMessageOrThrow(chatMessage);
        return chatMessage;
    }

    /**
     * Stores a VIDEO message for "<randomString>.mp4". It updates the adapter on the UI thread
     * only while loadCounter is 0, then uploads when sync is allowed.
     */
    public final void sendVideo(String randomString) {
        try {
            ChatMessage chatMessage = createAndStoreMessage(randomString, "VIDEO", ".mp4", 0);
            //update message list if necessary
            if (ChatHistoryActivity.loadCounter.get() == 0) {
                runOnUiThread(new StartupRunnable(this, chatMessage, 1));
            }

            if (AppState.canSync()) {
                List<ChatMessage> messages = new ArrayList<>();
                messages.add(chatMessage);
                uploadMessages(messages);
            }
        } catch (Exception je) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
            showToast(getResources().getString(R.string.something_went_wrong));
        }
    }

    /**
     * Uploads are queued on one worker thread in order. After onDestroy has shut the executor
     * down, submit throws and the error is only logged.
     */
    public final void uploadMessages(List<ChatMessage> messages) {
        try {
            if (uploadExecutor == null) {
                uploadExecutor = Executors.newFixedThreadPool(1);
            }
            uploadExecutor.submit(new ChatSyncHelper.SendMessagesTask(messages));
        } catch (Exception je) {
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
        }
    }

    @Override
    public final boolean hasContentFor(IMessage message, byte type) {
        if((type == 1) && (((Message) message).getVoice() != null) &&
                (((Message)message).getVoice().getUrl() != null) && (!((Message)message).getVoice().getUrl().isEmpty())) {
            return true;
        }
        return false;
    }

    public final String getMimeType(Uri uri) {
        String mimeType = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            ContentResolver cr = AGApplication.appContext.getContentResolver();
            mimeType = cr.getType(uri);
        } else {
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri
                    .toString());
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    fileExtension.toLowerCase());
        }

        return mimeType;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 4) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            } else {
                showToast(getString(R.string.no_permission));
            }
        }
        if (requestCode == 6) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                recordVideo();
            } else {
                showToast(getString(R.string.no_permission));
            }
        }
        if ((requestCode == 11 || requestCode == 12) && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            ActivityResultLauncher<Intent> launcher;
            if (requestCode == 11) {
                intent.setType("video/*");
                launcher = videoFileLauncher;
            } else {
                intent.setType("image/*");
                launcher = imageFileLauncher;
            }
            try {
                launcher.launch(intent);
            } catch (Exception je) {
                showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
            }
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Flags are cleared before the poller is created, so its first run passes the isStopped
        // check.
        isStopped = false;
        isChatVisible = true;
        loadMessages(0);

        if (chatUser != null) {
            isStopped = false;
            // A new random last chat name retires any poller from a previous start, since its
            // thread name no longer contains the current value.
            String str = AppData.getInstance().getRandomString();
            AppData.getInstance().setLastChatName(str);
            HandlerThread thread = new HandlerThread(str + "_getMessagesFromServer");
            thread.start();
            Handler handler = new Handler(thread.getLooper());
            handler.post(new MessagePoller(handler, thread));
        }

        String chatTitle = chatDb.calculateChatName(chatRoom.id);
        setupToolbar(chatTitle);

        // After a stop, custom names are reloaded into the holders' shared map and all rows are
        // redrawn.
        if (needsRefresh) {
            if (messagesAdapter != null) {
                chatDb.fillOutUsersCustomNames(MessageHolders.getUserNamesMap());
                messagesAdapter.refreshAll();
            }
        }

        membersCount = chatDb.getMembersNbr(roomId);
    }

    @Override
    public final boolean onSubmit(CharSequence input) {
        try {
            if (input == null) {
                return false;
            }

            // Private rooms need at least 2 members: with membersCount 1 and isPublic "false" the
            // text is refused, while public rooms accept it.
            if ((membersCount < 2) && (chatRoom.isPublic.equals("false"))) {
                showToast(getResources().getString(R.string.chat_no_members));
                return false;
            }

            String message = input.toString().trim();
            if(message.isEmpty()){
                return false;
            }
            else {
                // The id is a random UUID plus "_" and the send time in milliseconds, the same
                // pattern as new room ids.
                String idRandomString = UUID.randomUUID() + "_" + System.currentTimeMillis();
                ChatMessage chatMessage = new ChatMessage();
                chatMessage.id = idRandomString;
                chatMessage.roomId = roomId;
                chatMessage.senderId = chatUser.id;

                chatMessage.uri = message;

                chatMessage.type = "TEXT";
                long createdAt = System.currentTimeMillis();
                chatMessage.createdAt = createdAt;
                chatMessage.updatedAt = createdAt;

                chatMessage.hotelId = chatRoom.hotelId;
                chatMessage.blocked = "false";

                chatDb.insertMessageOrThrow(chatMessage);

                if (ChatHistoryActivity.loadCounter.get() == 0) {
                    User user = new User(chatMessage.senderId, "", "currently_not_used", true);
                    Message message2 = new Message(chatMessage.id, user, null);
                    message2.setText(chatMessage.uri);

                    messagesAdapter.addToStart(message2, true);
                }

                if (AppState.canSync()) {

                    ArrayList<ChatMessage> outerList = new ArrayList<>();
                    outerList.add(chatMessage);
                    uploadMessages(outerList);
                }

                return true;
            }

        }
        catch (Exception je1){
            showToast(getResources().getString(R.string.something_went_wrong));
            Logger.error("CustomHolderMessagesActivity", "Exception!!!", je1);
            return false;
        }
    }

    @Override
    public final void onBackPressed() {
        if (zoomImage.getVisibility() == View.VISIBLE) {
            zoomImage.setVisibility(View.GONE);
            zoomImage.invalidate();
            shownImageUrl = null;
        }
        else if ((editPanel != null) && (editPanel.getVisibility() == View.VISIBLE)) {
            cancel(null);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        isStopped = true;
        isChatVisible = false;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
        }
        needsRefresh = true;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (audioRecorder != null) {
            audioRecorder.release(true);
            audioRecorder = null;
        }
        if (uploadExecutor != null) {
            uploadExecutor.shutdown();
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ((shownImageUrl != null) && (zoomImage.getVisibility() == View.VISIBLE)) {
            outState.putString("shownImageUrl", shownImageUrl);
        }
    }

    @Override
    public final void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String shownImageUrl = savedInstanceState.getString("shownImageUrl");
        if (shownImageUrl != null) {
            try {
                Glide.with(this).load(shownImageUrl).into(zoomImage);
                zoomImage.setVisibility(View.VISIBLE);
                this.shownImageUrl = shownImageUrl;
            }
            catch (Exception je)
            {
                showToast(getResources().getString(R.string.something_went_wrong));
                Logger.error("CustomHolderMessagesActivity", "Exception!!!", je);
                zoomImage.setVisibility(View.GONE);
                this.shownImageUrl = null;
            }
        }
    }

    /** Shows text under title with one button that closes the dialog. */
    public final void showCloseDialog(String text, String title) {
        AlertDialogBuilder.instance.buildWithPositive(this, title, text, getString(android.R.string.ok),
                (dialog, which) -> dialog.dismiss()).show();
    }

    /**
     * Static, so code holding only the activity reference can hide the loading overlay.
     */
    public static void hideSpinner(CustomHolderMessagesActivity chatContext){
        if (chatContext.spinnerLayout!=null) {
            chatContext.spinnerLayout.setVisibility(View.GONE);
            chatContext.spinnerLayout.invalidate();
        }
    }

    /**
     * Static entry points that let code holding an activity reference start the private photo and
     * video capture flows.
     */
    public static void takePhotoFromActivity(
            CustomHolderMessagesActivity chatContext) {
        chatContext.takePhoto();
    }

    public static void recordVideoFromActivity(
            CustomHolderMessagesActivity chatContext) {
        chatContext.recordVideo();
    }

    /**
     * Writes originalImage as "<name>.jpg" in the chat directory, scaled so its longer side is
     * 1000 px, at JPEG quality 75. Example: width 3000, height 4000 gives ratio 1.333, so the
     * result is 750 x 1000. Width 4000, height 3000 gives 1000 x 750, and a square image takes the
     * landscape branch at 1000 x 1000. A zero width keeps ratio 1.
     */
    public static void saveScaledBitmap(CustomHolderMessagesActivity chatContext, Bitmap originalImage, String chatFileRealName) throws Exception {
        Bitmap scaledImage = null;
        FileOutputStream fileOutputStream = null;
        try { //trying to save scaled bitmap
            String dirStr = ChatHistoryActivity.CHAT_DIRECTORY;
            FileUtils.createDirectory(dirStr);
            int destWidth;
            int destHeight;
            int[] sizes = new int[4];

            int oldWidth = originalImage.getWidth();
            int oldHeight = originalImage.getHeight();

            float heightWidthRatio = 1f;
            if (oldWidth != 0) {
                heightWidthRatio = (float) oldHeight / (float) oldWidth;
            }

            /*  index  value
                0      height
                1      width
                2      preview height
                3      preview width
            */
            if (oldHeight > oldWidth) {
                //portrait
                sizes[0] = 1000;
                sizes[1] = (int) (1000f/heightWidthRatio);
                sizes[2] = 200;
                sizes[3] = (int) (200f/heightWidthRatio);
            } else {
                //landscape
                sizes[0] = (int) (1000f*heightWidthRatio);
                sizes[1] = 1000;
                sizes[2] = (int) (heightWidthRatio*200f);
                sizes[3] = 200;
            }

            destWidth = sizes[1];
            destHeight = sizes[0];
            scaledImage = Bitmap.createScaledBitmap(originalImage, destWidth, destHeight, true);

            String fileName = chatFileRealName + ".jpg";
            File file = new File(dirStr, fileName);
            fileOutputStream = new FileOutputStream(file);

            scaledImage.compress(Bitmap.CompressFormat.JPEG, 75, fileOutputStream);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (Throwable t2) {
            throw t2;
        } finally {
            originalImage.recycle();
            originalImage = null;

            if (scaledImage != null) {
                scaledImage.recycle();
                scaledImage = null;
            }

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.flush();
                    fileOutputStream.close();

                } catch (Exception e) {
                }
                fileOutputStream = null;
            }

        }
    }


    /**
     * Deletes the file "<name>" and the camera original "<name>-original.jpg". File.delete reports
     * a missing file by returning false, and any exception is ignored.
     */
    public static void deleteMediaFiles(CustomHolderMessagesActivity chatContext, String chatFileRealName) {

        String dirStr = ChatHistoryActivity.CHAT_DIRECTORY;
        FileUtils.createDirectory(dirStr);
        try {
            File file = new File(dirStr, chatFileRealName);
            file.delete();
        } catch (Exception e) {
        }

        try {
            String fileName = chatFileRealName + "-original.jpg";
            File file = new File(ChatHistoryActivity.CHAT_DIRECTORY, fileName);
            file.delete();
        } catch (Exception e) {
        }

    }

    /**
     * Hides the second shadow layer when it exists, and the edit panel. onBackPressed calls this
     * with null while the panel is visible.
     */
    public void cancel(View view) {
        RelativeLayout sl2 = findViewById(R.id.shadowRL2);
        if (sl2 != null) {
            sl2.setVisibility(View.GONE);
            sl2.invalidate();
        }

        editPanel.setVisibility(View.GONE);
    }

}
