/*
 * Holds the state of one call between a local and a remote id and builds its WebRTC peer
 * connection factory. The constructor first initializes the WebRTC library globally with the
 * internal tracer enabled. It then creates a factory with software video encoder and decoder and
 * default options. The room, local and remote peer fields are not set here and stay null until
 * assigned.
 */
package app.call.webrtc;

import com.cyrotia.audioguide.ui.activities.chat.ChatSessionActivity;

import org.webrtc.PeerConnectionFactory;
import org.webrtc.SoftwareVideoDecoderFactory;
import org.webrtc.SoftwareVideoEncoderFactory;

public final class PeerSession {

    public String remoteId;

    public String localId;

    public LocalPeer callConfig;

    public RemotePeer peerHandler;

    public ChatSessionActivity activity;

    public ChatSessionActivity2 room;

    /**
     * Set to null once disposed, so a null value means the factory can no longer be used.
     */
    public PeerConnectionFactory factory;

    public PeerSession(String id, String remote, ChatSessionActivity source) {
        localId = id;
        remoteId = remote;
        activity = source;

        PeerConnectionFactory.InitializationOptions.Builder builder =
                PeerConnectionFactory.InitializationOptions.builder(activity.getApplicationContext());
        builder.setEnableInternalTracer(true);
        PeerConnectionFactory.initialize(builder.createInitializationOptions());
        PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
        SoftwareVideoEncoderFactory videoEncoderFactory = new SoftwareVideoEncoderFactory();
        SoftwareVideoDecoderFactory softwareVideoDecoderFactory = new SoftwareVideoDecoderFactory();

        factory = PeerConnectionFactory.builder()
                .setVideoEncoderFactory(videoEncoderFactory)
                .setVideoDecoderFactory(softwareVideoDecoderFactory)
                .setOptions(options)
                .createPeerConnectionFactory();
    }

}
