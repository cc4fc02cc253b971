/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

public class VideoFrame {
    /** a frame's pixel buffer in I420 layout; release hands it back */
    public interface I420Buffer {
        void release();
    }

    private final long timestampNs;

    public VideoFrame(long timestampNs) {
        this.timestampNs = timestampNs;
    }

    public long getTimestampNs() {
        return timestampNs;
    }
}
