/*
 * Runs a video call's signalling as a web socket listener. execute opens the socket; onConnected
 * sends joinRoom and starts a task that repeats every 5 seconds. onTextMessage routes each message
 * either to handleResult, which matches replies against the request ids held in the atomic fields
 * and in subscribeIds, or to handleEvent for server notifications. The joinRoom reply leads to
 * publishLocal and to a subscription for each participant already in the room, and later
 * participantPublished events add more. All request ids come from one counter, so each reply
 * matches a single request, and work on the activity is posted with runOnUiThread.
 */
package app.call.webrtc;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;
import com.cyrotia.audioguide.ui.activities.chat.DispatchRunnable;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The call's signalling with the OpenVidu server: a JSON-RPC 2.0 web socket opened with the
 * session token. It joins the room, publishes the local camera and microphone (offer, answer),
 * subscribes to the other participant (prepareReceiveVideoFrom, then the answer made by
 * AnswerCreateObserver), trades ICE candidates and pings the server every 5 seconds.
 */
public final class ChatSessionActivity2 extends WebSocketAdapter {

    public final PeerSession peerSession;
    public final String openViduUrl;
    public final ChatSessionActivity activity;
    /**
     * Null until execute creates it; while it is null, sendJson builds requests but does not send
     * them.
     */
    public WebSocket webSocket;

    /**
     * Source of every request id; the first request gets 0 and each later one the next number.
     */
    public final AtomicInteger rpcId = new AtomicInteger(0);
    /**
     * These hold their request's id once it is sent and -1 before; the counter never returns -1,
     * so no reply matches a request that was never sent.
     */
    public final AtomicInteger pingRequestId = new AtomicInteger(-1);
    public final AtomicInteger joinRoomId = new AtomicInteger(-1);
    public final AtomicInteger publishVideoId = new AtomicInteger(-1);
    public final AtomicInteger leaveRoomId = new AtomicInteger(-1);
    /** prepareReceiveVideoFrom request id -> the remote participant it subscribes to */
    public final Map<Integer, RemotePeer> subscribeIds = new ConcurrentHashMap<>();
    /** remote connection id -> its stream id */
    public final Map<String, String> streamIds = new ConcurrentHashMap<>();
    /**
     * Bound to the main looper; the ping loop is posted here and removed from here in
     * onDisconnected.
     */
    public final Handler pingHandler = new Handler(Looper.getMainLooper());

    public ChatSessionActivity2(PeerSession peerSession, String openViduUrl, ChatSessionActivity activity) {
        this.peerSession = peerSession;
        this.openViduUrl = openViduUrl;
        this.activity = activity;
    }

    /**
     * Opens the web socket in the background; joinRoom follows once it is connected.
     */
    public void execute() {
        try {
            // An OpenVidu token is itself the server's web socket address
            // ("wss://host:port?sessionId=...&token=..."); the REST address is the fallback.
            URI uri = URI.create(openViduUrl);
            try {
                URI token = URI.create(peerSession.remoteId);
                if (token.getScheme() != null && token.getAuthority() != null) {
                    uri = token;
                }
            } catch (IllegalArgumentException notAUrl) {
                // a bare token: the server is at openViduUrl
            }
            // https and wss give wss; anything else, including http, ws or a URI without a scheme,
            // gives ws.
            String scheme = "https".equals(uri.getScheme()) || "wss".equals(uri.getScheme()) ? "wss" : "ws";
            String url = scheme + "://" + uri.getAuthority() + "/openvidu?sessionId=" + peerSession.localId;
            webSocket = new WebSocketFactory().createSocket(url);
            webSocket.addListener(this);
            // Returns at once; onConnected or onConnectError follows later.
            webSocket.connectAsynchronously();
        } catch (Exception e) {
            Log.e("ChatSessionActivity2", "Exception!!!", e);
            // Errors are handed to the UI thread, where the activity can react to them.
            activity.runOnUiThread(new ToastAndActionRunnable(this, e, 0));
        }
    }

    @Override
    public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
        HashMap<Object, Object> params = new HashMap<>();
        params.put("token", peerSession.remoteId);
        params.put("session", peerSession.localId);
        params.put("platform", "Android " + android.os.Build.VERSION.SDK_INT);
        // The metadata is itself a JSON text, built by concatenation and sent as a string value.
        params.put("metadata", "{\"clientData\": \"" + activity.userId + "\"}");
        params.put("secret", "");
        params.put("recorder", false);
        // The id is stored so handleResult can recognise the join reply.
        joinRoomId.set(sendJson("joinRoom", params));
        pingHandler.post(new Runnable() {
            @Override
            public void run() {
                // The task reposts itself only while the socket is open, so it ends on its own
                // after a close.
                if (webSocket != null && webSocket.isOpen()) {
                    new app.tasks.UiTaskRunnable(ChatSessionActivity2.this, 1).run();
                    pingHandler.postDelayed(this, 5000);
                }
            }
        });
    }

    @Override
    public void onConnectError(WebSocket websocket, WebSocketException exception) {
        Log.e("ChatSessionActivity2", "connect error", exception);
        activity.runOnUiThread(new ToastAndActionRunnable(this, exception, 0));
    }

    @Override
    public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame, WebSocketFrame clientCloseFrame, boolean closedByServer) {
        // A null token removes every pending callback of this handler, ending the ping loop at
        // once.
        pingHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onTextMessage(WebSocket websocket, String text) {
        try {
            JSONObject json = new JSONObject(text);
            // Following JSON-RPC, a reply carries result and a server notification carries method;
            // error replies are only logged.
            if (json.has("result")) {
                handleResult(json);
            } else if (json.has("method")) {
                handleEvent(json.getString("method"), json.optJSONObject("params"));
            } else if (json.has("error")) {
                Log.e("ChatSessionActivity2", "server error " + json.get("error"));
            }
        } catch (Exception e) {
            Log.e("ChatSessionActivity2", "Exception!!!", e);
        }
    }

    private void handleResult(JSONObject json) throws Exception {
        int id = json.getInt("id");
        JSONObject result = json.optJSONObject("result");
        // A result that is not an object is ignored.
        if (result == null) {
            return;
        }
        // Replies are checked in this order: join, publish, a pending subscription, leave.
        if (id == joinRoomId.get()) {
            LocalPeer local = peerSession.callConfig;
            // The join reply's id is this client's connection id; handleEvent uses it to tell
            // candidates for the local connection from remote ones.
            local.connectionId = result.getString("id");
            publishLocal();
            // value lists the participants already in the room; addRemoteParticipant skips any
            // without streams.
            JSONArray others = result.optJSONArray("value");
            for (int i = 0; others != null && i < others.length(); i++) {
                addRemoteParticipant(others.getJSONObject(i));
            }
        } else if (id == publishVideoId.get()) {
            // The server answers the publish offer with an SDP answer, which completes the local
            // connection's negotiation.
            SessionDescription answer = new SessionDescription(SessionDescription.Type.ANSWER, result.getString("sdpAnswer"));
            peerSession.callConfig.peerConnection.setRemoteDescription(new sdp.BaseSdpObserver("publishVideo_setRemoteDescription"), answer);
        } else if (subscribeIds.containsKey(id)) {
            // The entry is removed on use, so each subscription reply is handled once.
            RemotePeer peer = subscribeIds.remove(id);
            // For a subscription the server sends the offer; SetRemoteDescriptionObserver goes on
            // from here to the answer.
            SessionDescription offer = new SessionDescription(SessionDescription.Type.OFFER, result.getString("sdpOffer"));
            peer.peerConnection.setRemoteDescription(new SetRemoteDescriptionObserver(this, peer, peer.peerId), offer);
        } else if (id == leaveRoomId.get()) {
            activity.runOnUiThread(new ActivityActionRunnable(this, 0));
        }
    }

    private void handleEvent(String method, JSONObject params) throws Exception {
        // Notifications without params are ignored.
        if (params == null) {
            return;
        }
        switch (method) {
            case "iceCandidate": {
                String sender = params.getString("senderConnectionId");
                IceCandidate candidate = new IceCandidate(params.getString("sdpMid"), params.getInt("sdpMLineIndex"), params.getString("candidate"));
                // A candidate goes to the local connection when its sender is this client's own
                // connection id; any other sender goes to peerSession.peerHandler.
                BasePeer peer = sender.equals(peerSession.callConfig.connectionId) ? peerSession.callConfig : peerSession.peerHandler;
                if (peer == null || peer.peerConnection == null) {
                    return;
                }
                // Candidates that arrive while the connection is not STABLE are kept in tracks
                // instead of being added.
                if (peer.peerConnection.signalingState() == PeerConnection.SignalingState.STABLE) {
                    peer.peerConnection.addIceCandidate(candidate);
                } else {
                    peer.tracks.add(candidate);
                }
                break;
            }
            // A join alone gives nothing to subscribe to; the subscription waits for
            // participantPublished.
            case "participantJoined":
                break;
            case "participantPublished":
                addRemoteParticipant(params);
                break;
            case "participantLeft":
            // Leaving and unpublishing end the call screen in the same way.
            case "participantUnpublished":
                if (peerSession.peerHandler != null) {
                    // The background task is posted only when a remote peer exists.
                    activity.runOnUiThread(new BackgroundTaskRunnable(peerSession, 0));
                }
                activity.runOnUiThread(new ActivityActionRunnable(this, 0));
                break;
            default:
                break;
        }
    }

    /**
     * Creates the local peer connection with the camera and microphone tracks and sends the offer
     * with publishVideo.
     */
    private void publishLocal() {
        final LocalPeer local = peerSession.callConfig;
        // Built with an empty ICE server list.
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        local.peerConnection = peerSession.factory.createPeerConnection(config, new LocalIceObserver(peerSession));
        List<String> streamIdsList = new ArrayList<>();
        streamIdsList.add("102");
        // A missing track is skipped, so the offer carries only the tracks that exist; both share
        // one stream id.
        if (local.audioTrack != null) {
            local.peerConnection.addTrack(local.audioTrack, streamIdsList);
        }
        if (local.videoTrack != null) {
            local.peerConnection.addTrack(local.videoTrack, streamIdsList);
        }
        MediaConstraints constraints = new MediaConstraints();
        // Both receive flags are false: this connection only sends, and remote media arrives over
        // the per-participant connections.
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "false"));
        constraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "false"));
        local.peerConnection.createOffer(new sdp.BaseSdpObserver("createOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                // The local description is set before the offer is sent to the server.
                local.peerConnection.setLocalDescription(new sdp.BaseSdpObserver("createOffer_setLocalDescription"), sessionDescription);
                HashMap<Object, Object> params = new HashMap<>();
                params.put("audioActive", true);
                params.put("videoActive", true);
                params.put("doLoopback", false);
                params.put("frameRate", 30);
                params.put("hasAudio", true);
                params.put("hasVideo", true);
                params.put("typeOfVideo", "CAMERA");
                // videoDimensions is sent as a JSON text, not as a nested object.
                params.put("videoDimensions", "{\"width\":480,\"height\":640}");
                params.put("sdpOffer", sessionDescription.description);
                // Set only from this callback, since createOffer completes asynchronously.
                publishVideoId.set(sendJson("publishVideo", params));
            }
        }, constraints);
    }

    /**
     * Subscribes to a remote participant that publishes a stream: its peer connection, its view,
     * and the prepareReceiveVideoFrom request whose offer SetRemoteDescriptionObserver takes.
     */
    private void addRemoteParticipant(JSONObject participant) throws Exception {
        JSONArray streams = participant.optJSONArray("streams");
        // A participant with no streams is skipped; only the first stream is subscribed.
        if (streams == null || streams.length() == 0) {
            return;
        }
        String connectionId = participant.getString("id");
        String streamId = streams.getJSONObject(0).getString("id");
        // Kept so sendAnswer can name the stream from the connection id.
        streamIds.put(connectionId, streamId);
        RemotePeer peer = new RemotePeer(participant.optString("metadata"), connectionId, peerSession);
        PeerConnection.RTCConfiguration config = new PeerConnection.RTCConfiguration(new ArrayList<>());
        config.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        peer.peerConnection = peerSession.factory.createPeerConnection(config, new RemoteIceObserver(peerSession, connectionId));
        // The remote peer's view is added on the UI thread.
        activity.runOnUiThread(new DispatchRunnable(activity, peer, 0));
        HashMap<Object, Object> params = new HashMap<>();
        params.put("sender", streamId);
        params.put("reconnect", false);
        // The request id is the key, so handleResult finds this peer when the offer arrives.
        subscribeIds.put(sendJson("prepareReceiveVideoFrom", params), peer);
    }

    /**
     * Sends the answer to a remote participant's offer with receiveVideoFrom.
     */
    public void sendAnswer(SessionDescription answer, RemotePeer peer, String remoteId) {
        HashMap<Object, Object> params = new HashMap<>();
        String streamId = streamIds.get(remoteId);
        // Falls back to the connection id when no stream id is known for it.
        params.put("sender", streamId != null ? streamId : remoteId);
        params.put("sdpAnswer", answer.description);
        sendJson("receiveVideoFrom", params);
    }

    public void sendIceCandidate(IceCandidate candidate, String endpointName) {
        HashMap<Object, Object> params = new HashMap<>();
        params.put("endpointName", endpointName);
        params.put("candidate", candidate.sdp);
        params.put("sdpMid", candidate.sdpMid);
        params.put("sdpMLineIndex", candidate.sdpMLineIndex);
        sendJson("onIceCandidate", params);
    }

    public int sendRequest(String method, HashMap<String, String> params) {
        // The string map is copied into an Object-keyed map, as sendJson takes.
        return sendJson(method, new HashMap<Object, Object>(params));
    }

    /**
     * Sends one JSON-RPC request and returns its id.
     */
    public int sendJson(String method, HashMap<Object, Object> params) {
        // The id is taken before anything can fail, so it is consumed even when sending does not
        // happen.
        int id = rpcId.getAndIncrement();
        try {
            JSONObject json = new JSONObject();
            json.put("jsonrpc", "2.0");
            json.put("method", method);
            json.put("id", id);
            JSONObject p = new JSONObject();
            for (Map.Entry<Object, Object> e : params.entrySet()) {
                p.put(String.valueOf(e.getKey()), e.getValue());
            }
            json.put("params", p);
            // With no socket nothing is sent, yet the id is still returned.
            if (webSocket != null) {
                webSocket.sendText(json.toString());
            }
        } catch (Exception e) {
            Log.e("ChatSessionActivity2", "Exception!!!", e);
        }
        // Callers store this id so handleResult can match the reply.
        return id;
    }
}
