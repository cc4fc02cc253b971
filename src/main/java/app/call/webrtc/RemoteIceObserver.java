/*
 * Observes the connection to the remote peer. Incoming tracks feed the remote renderer, and
 * gathered candidates are sent to remoteId. Candidates queued in peerHandler.tracks are applied
 * once signaling reaches STABLE.
 */
package app.call.webrtc;

import com.cyrotia.audioguide.ui.activities.chat.ChatRunnable;

import java.util.Iterator;

import observer.BasePeerConnectionObserver;

import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

public final class RemoteIceObserver extends BasePeerConnectionObserver {

    public final PeerSession owner;

    public final String remoteId;

    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        super.onAddTrack(rtpReceiver, mediaStreams);

        RemotePeer peer = owner.peerHandler;
        // Assumes the first stream carries at least one video track; an empty array or track list
        // makes this line throw.
        mediaStreams[0].videoTracks.get(0).addSink(peer.renderer);
        // The follow-up work is posted to the activity's main thread as ChatRunnable code 0 on the
        // peer.
        owner.activity.runOnUiThread(new ChatRunnable(peer, 0));
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        super.onIceCandidate(iceCandidate);

        // Candidates are addressed with remoteId rather than the local connection id.
        owner.room.sendIceCandidate(iceCandidate, remoteId);
    }

    public RemoteIceObserver(PeerSession activity, String sessionId) {
        super("remotePeerCreation");
        owner = activity;
        remoteId = sessionId;
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        if (PeerConnection.SignalingState.STABLE.equals(signalingState)) {
            // Draining with it.remove() empties the queue, so each candidate is added only once.
            for (Iterator<IceCandidate> it = owner.peerHandler.tracks.iterator(); it.hasNext(); ) {
                IceCandidate next = it.next();
                owner.peerHandler.peerConnection.addIceCandidate(next);
                it.remove();
            }
        }
    }
}
