/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * A peer connection without media: createOffer/createAnswer write a session description listing
 * the added tracks (or, for an answer, the media of the remote offer); setting descriptions moves
 * the signalling state as JSEP does (a local or remote offer to have-local/remote-offer, the
 * answer back to stable); a local description yields one host ICE candidate; a remote description
 * whose video the other side sends adds a remote stream with one video track (onAddTrack).
 */
public class PeerConnection {

    public enum SignalingState {
        STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PRANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PRANSWER, CLOSED
    }

    public enum IceConnectionState {
        NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED
    }

    public enum IceGatheringState {
        NEW, GATHERING, COMPLETE
    }

    public enum SdpSemantics {
        PLAN_B, UNIFIED_PLAN
    }

    public static class IceServer {
        public final List<String> urls;

        public IceServer(String uri) {
            this.urls = Collections.singletonList(uri);
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        default void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams) {
        }
    }

    private final Observer observer;
    private final List<MediaStreamTrack> localTracks = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;
    private boolean disposed;

    /**
     * The configuration is ignored here, so ICE servers and SDP semantics have no effect, whereas
     * WebRTC builds the connection from them.
     */
    PeerConnection(RTCConfiguration configuration, Observer observer) {
        this.observer = observer;
    }

    /**
     * The stream ids are dropped and the track is only recorded for later offers; in WebRTC they
     * tie the track to the named streams on the remote side.
     */
    public RtpSender addTrack(MediaStreamTrack track, List<String> streamIds) {
        localTracks.add(track);
        return new RtpSender(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (signalingState == SignalingState.CLOSED) {
            sdpObserver.onCreateFailure("PeerConnection is closed");
            return;
        }
        StringBuilder sdp = header();
        for (MediaStreamTrack track : localTracks) {
            sdp.append("m=").append(track.kind()).append(" 9 UDP/TLS/RTP/SAVPF 96\r\n")
                    .append("a=mid:").append(track.kind()).append("\r\n")
                    .append("a=sendonly\r\n");
        }
        if (localTracks.isEmpty()) {
            boolean audio = wants(constraints, "offerToReceiveAudio");
            boolean video = wants(constraints, "offerToReceiveVideo");
            if (audio) {
                sdp.append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\na=mid:audio\r\na=recvonly\r\n");
            }
            if (video) {
                sdp.append("m=video 9 UDP/TLS/RTP/SAVPF 96\r\na=mid:video\r\na=recvonly\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        if (remoteDescription == null || remoteDescription.type != SessionDescription.Type.OFFER) {
            sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
            return;
        }
        StringBuilder sdp = header();
        for (String line : remoteDescription.description.split("\r\n")) {
            if (line.startsWith("m=")) {
                String kind = line.substring(2, line.indexOf(' '));
                sdp.append(line).append("\r\n").append("a=mid:").append(kind).append("\r\n").append("a=recvonly\r\n");
            }
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (!apply(description, true)) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        localDescription = description;
        sdpObserver.onSetSuccess();
        // WebRTC gathers candidates asynchronously from the network interfaces and ICE servers;
        // this stub instead reports one fixed loopback host candidate at once, on the caller's
        // thread.
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        observer.onIceCandidate(new IceCandidate("0", 0,
                "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host generation 0"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        if (!apply(description, false)) {
            sdpObserver.onSetFailure("Called in wrong state: " + signalingState);
            return;
        }
        remoteDescription = description;
        sdpObserver.onSetSuccess();
        if (sendsVideo(description.description)) {
            MediaStream stream = new MediaStream(UUID.randomUUID().toString());
            VideoTrack track = new VideoTrack(UUID.randomUUID().toString());
            stream.videoTracks.add(track);
            observer.onAddTrack(new RtpReceiver(track), new MediaStream[]{stream});
        }
    }

    /** JSEP state change for a description; false when the state does not allow it */
    private boolean apply(SessionDescription description, boolean local) {
        if (signalingState == SignalingState.CLOSED || description == null) {
            return false;
        }
        SignalingState next;
        if (description.type == SessionDescription.Type.OFFER) {
            if (signalingState != SignalingState.STABLE) {
                return false;
            }
            next = local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        } else {
            // Any type other than an offer is handled as a final answer that returns to STABLE;
            // WebRTC instead moves a provisional answer into a pranswer state.
            SignalingState expected = local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER;
            if (signalingState != expected) {
                return false;
            }
            next = SignalingState.STABLE;
        }
        signalingState = next;
        observer.onSignalingChange(next);
        return true;
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (remoteDescription == null) {
            return false;
        }
        // The candidate is only stored, never used to connect, so unlike WebRTC no ICE
        // connectivity check runs and the ICE connection state is reported only on close.
        remoteCandidates.add(candidate);
        return true;
    }

    public List<IceCandidate> getRemoteCandidates() {
        return remoteCandidates;
    }

    public SessionDescription getLocalDescription() {
        return localDescription;
    }

    public SessionDescription getRemoteDescription() {
        return remoteDescription;
    }

    public SignalingState signalingState() {
        return signalingState;
    }

    public void close() {
        if (signalingState != SignalingState.CLOSED) {
            signalingState = SignalingState.CLOSED;
            observer.onSignalingChange(SignalingState.CLOSED);
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
        }
    }

    public void dispose() {
        close();
        disposed = true;
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** true when the description has a video section that the other side sends */
    private static boolean sendsVideo(String sdp) {
        if (sdp == null) {
            return false;
        }
        for (String section : sdp.split("(?=m=)")) {
            if (section.startsWith("m=video") && !section.contains("a=recvonly") && !section.contains("a=inactive")) {
                return true;
            }
        }
        return false;
    }

    private static StringBuilder header() {
        return new StringBuilder("v=0\r\no=- ").append(Math.abs(UUID.randomUUID().getMostSignificantBits()))
                .append(" 2 IN IP4 127.0.0.1\r\ns=-\r\nt=0 0\r\n");
    }

    private static boolean wants(MediaConstraints constraints, String key) {
        if (constraints == null) {
            return false;
        }
        for (MediaConstraints.KeyValuePair pair : constraints.mandatory) {
            if (pair.getKey().equals(key)) {
                return "true".equals(pair.getValue());
            }
        }
        return false;
    }
}
