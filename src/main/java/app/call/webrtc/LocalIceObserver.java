/*
 * Observes the local peer connection of a call. Each ICE candidate it gathers is sent through the
 * room under callConfig.connectionId. When signaling reaches STABLE, candidates queued in
 * callConfig.tracks are added to callConfig.peerConnection.
 */
package app.call.webrtc;

import java.util.Iterator;

import observer.BasePeerConnectionObserver;

import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;

public final class LocalIceObserver extends BasePeerConnectionObserver {

    public final PeerSession owner;

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        super.onIceCandidate(iceCandidate);

        owner.room.sendIceCandidate(iceCandidate, owner.callConfig.connectionId);
    }

    public LocalIceObserver(PeerSession activity) {
        super("local");

        owner = activity;
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
        if (PeerConnection.SignalingState.STABLE.equals(signalingState)) {
            // Removing through the iterator drains the queue while walking it, so a later STABLE
            // change does not add the same candidates again.
            Iterator<IceCandidate> it = owner.callConfig.tracks.iterator();
            while (it.hasNext()) {
                IceCandidate next = it.next();
                owner.callConfig.peerConnection.addIceCandidate(next);
                it.remove();
            }
        }
    }
}
