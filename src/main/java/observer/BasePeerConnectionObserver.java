/*
 * Implements each PeerConnection.Observer callback by writing the event to the Android log at info
 * level under tag, and does nothing more. A subclass overrides only the callbacks it must act on
 * and can call super to keep the log line.
 */
package observer;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;

/**
 * PeerConnection.Observer that logs each event under its tag; subclasses override the events they
 * act on.
 */
public class BasePeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Log tag for every line this observer writes, fixed at construction.
     */
    public final String tag;

    public BasePeerConnectionObserver(String tag) {
        this.tag = tag;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.i(tag, "onSignalingChange " + signalingState);
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.i(tag, "onIceConnectionChange " + iceConnectionState);
    }

    @Override
    public void onIceConnectionReceivingChange(boolean receiving) {
        Log.i(tag, "onIceConnectionReceivingChange " + receiving);
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.i(tag, "onIceGatheringChange " + iceGatheringState);
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        // Event values such as states, candidates and streams are appended through their toString.
        Log.i(tag, "onIceCandidate " + iceCandidate);
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Only the event name is logged here, not the removed candidates.
        Log.i(tag, "onIceCandidatesRemoved");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.i(tag, "onAddStream " + mediaStream);
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.i(tag, "onRemoveStream " + mediaStream);
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        // The channel itself is not logged, so the line only marks that one arrived.
        Log.i(tag, "onDataChannel");
    }

    @Override
    public void onRenegotiationNeeded() {
        Log.i(tag, "onRenegotiationNeeded");
    }

    @Override
    public void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreams) {
        // Neither the receiver nor the streams are logged, only the event.
        Log.i(tag, "onAddTrack");
    }
}
