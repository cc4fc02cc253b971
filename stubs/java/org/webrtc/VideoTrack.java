/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

import java.util.LinkedHashSet;
import java.util.Set;

public class VideoTrack extends MediaStreamTrack {
    private final Set<VideoSink> sinks = new LinkedHashSet<>();

    public VideoTrack(String id) {
        super(id, VIDEO_TRACK_KIND);
    }

    public void addSink(VideoSink sink) {
        if (sink == null) {
            throw new IllegalArgumentException("The VideoSink is not allowed to be null");
        }
        sinks.add(sink);
    }

    public void removeSink(VideoSink sink) {
        sinks.remove(sink);
    }

    public Set<VideoSink> getSinks() {
        return sinks;
    }
}
