package com.cyrotia.audioguide.ui.activities.chat;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.cyrotia.audioguide.london.R;
import com.cyrotia.audioguide.openvidu.models.SessionInviteRequest;
import com.cyrotia.utils.hotels.HttpRequestHelper;
import com.cyrotia.audioguide.data.hotels.HotelInfoPreferences;
import com.cyrotia.audioguide.data.hotels.ResponseData;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import app.call.webrtc.BackgroundTaskRunnable;
import app.call.webrtc.PeerSession;
import app.call.webrtc.TaskRunnable;
import app.openvidu.OpenViduClient;
import http.HttpMediaType;
import http.HttpRequestBody;

import java.util.HashMap;
import java.util.UUID;

import org.webrtc.EglBase;
import org.webrtc.SurfaceViewRenderer;

/**
 * Call screen (WebRTC over OpenVidu). It makes sure the OpenVidu session exists (POST
 * /openvidu/api/sessions; an existing session answers 409 and is joined as it is), then
 * ConnectionCallback asks for a connection token and SessionTokenCallback starts the camera,
 * the microphone and the signalling (ChatSessionActivity2). An outgoing call invites the other
 * user once the session exists. Extras: userId, chatUserId, roomId, sessionId, isOnlyAudio.
 */
public class ChatSessionActivity extends AppCompatActivity {

    /** OpenVidu server (REST under /openvidu/api, signalling web socket under /openvidu) */
    public static final String OPENVIDU_URL = "https://openvidu.example";
    public static final String OPENVIDU_SECRET = "MY_SECRET";

    public String openViduUrl = OPENVIDU_URL;
    public OpenViduClient openViduSession;
    public PeerSession callSession;
    public SurfaceViewRenderer localView;
    public SurfaceViewRenderer remoteView;
    public AudioManager audioManager;
    public MaterialButton speakerButton;
    public MaterialButton turnCameraButton;
    public boolean mirrorLocal = true;
    public String userId;
    public String chatUserId;
    public String sessionId;
    public boolean audioOnly;
    /** true when this user started the call, so the other user must be invited */
    public boolean outgoing;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setTheme(com.google.android.material.R.style.Theme_MaterialComponents_DayNight_NoActionBar);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_chat_session);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            userId = extras.getString("userId");
            chatUserId = extras.getString("chatUserId");
            sessionId = extras.getString("sessionId");
            audioOnly = extras.getBoolean("isOnlyAudio", false);
            if (sessionId == null) {
                sessionId = extras.getString("roomId");
            }
        }
        // A call started here has a callee and no session yet.
        outgoing = chatUserId != null && (extras == null || extras.getString("sessionId") == null);
        if (sessionId == null) {
            sessionId = "call_" + UUID.randomUUID().toString().replace("-", "");
        }
        if (userId == null) {
            userId = UUID.randomUUID().toString();
        }

        localView = findViewById(R.id.local_gl_surface_view);
        remoteView = findViewById(R.id.remote_gl_surface_view);
        speakerButton = findViewById(R.id.change_speaker);
        turnCameraButton = findViewById(R.id.turn_camera);
        MaterialButtonToggleGroup toggleGroup = findViewById(R.id.call_toggle_group);
        toggleGroup.addOnButtonCheckedListener(new ToggleCheckedListener(this));
        findViewById(R.id.switch_camera).setOnClickListener(new CameraClickListener(this, 0));
        findViewById(R.id.hang_up).setOnClickListener(new FinishClickListener(this, 0));
        remoteView.setVisibility(View.INVISIBLE);
        localView.init(EglBase.create().getEglBaseContext(), null);
        localView.setMirror(true);

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        audioManager.setSpeakerphoneOn(false);

        if (audioOnly) {
            // An audio call starts with the camera turned off; the toggle turns it on.
            toggleGroup.check(R.id.turn_camera);
        }

        openViduSession = new OpenViduClient(openViduUrl, OPENVIDU_SECRET);
        startSession();
    }

    /**
     * Creates the session (or finds it there already) and goes on with its connection token.
     */
    public final void startSession() {
        HttpMediaType json = HttpMediaType.parse("application/json; charset=utf-8");
        HttpRequestBody body = HttpRequestBody.create(json, "{\"customSessionId\": \"" + sessionId + "\"}");
        openViduSession.sendRequest("/openvidu/api/sessions", "POST", body, new ConnectionCallback(this, sessionId));
        if (outgoing) {
            new Thread(new com.cyrotia.audioguide.data.DispatchRunnable(this, 1)).start();
        }
    }

    /**
     * Sends the "incoming_call: sessionId" push to the called user (outgoing calls only). Runs
     * on a background thread.
     */
    public static void sendInviteIfNeeded(ChatSessionActivity activity) {
        if (!activity.outgoing || activity.chatUserId == null) {
            return;
        }
        try {
            SessionInviteRequest invite = new SessionInviteRequest(activity.chatUserId);
            HashMap<String, String> body = new HashMap<>();
            body.put("chatUserId", invite.getChatUserId());
            body.put("roomId", activity.sessionId);
            body.put("callerId", activity.userId);
            body.put("audioOnly", String.valueOf(activity.audioOnly));
            HttpRequestHelper.setToken(HotelInfoPreferences.getToken());
            ResponseData response = HttpRequestHelper.sendPostRequest("https://chat-api.example/rest/chat/callInvite", body);
            if (response == null) {
                Log.e("ChatSessionActivity", "invite not sent");
            }
        } catch (Exception e) {
            Log.e("ChatSessionActivity", "Exception!!!", e);
        }
    }

    /**
     * Shows the connection error and leaves the call screen, from any thread.
     */
    public static void postErrorToMainThread(ChatSessionActivity activity) {
        activity.runOnUiThread(new BackgroundTaskRunnable(activity, 3));
    }

    /**
     * Leaves the room, closes the peer connections and frees the camera.
     */
    public final void shutdown() {
        PeerSession session = callSession;
        callSession = null;
        if (session != null) {
            if (session.peerHandler != null && session.peerHandler.peerConnection != null) {
                session.peerHandler.peerConnection.close();
            }
            new Thread(new TaskRunnable(session, 0)).start();
        }
        if (audioManager != null) {
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
    }

    @Override
    public void onBackPressed() {
        shutdown();
        super.onBackPressed();
    }

    @Override
    public void onDestroy() {
        shutdown();
        if (localView != null) {
            localView.release();
        }
        if (remoteView != null) {
            remoteView.release();
        }
        super.onDestroy();
    }
}
