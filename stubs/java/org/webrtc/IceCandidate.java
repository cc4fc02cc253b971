/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;
    public final String serverUrl = "";

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        this.sdpMid = sdpMid;
        this.sdpMLineIndex = sdpMLineIndex;
        this.sdp = sdp;
    }

    @Override
    public String toString() {
        return sdpMid + ":" + sdpMLineIndex + ":" + sdp;
    }
}
