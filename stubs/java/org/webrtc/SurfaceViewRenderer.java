/*
 * Stand-in for WebRTC's org.webrtc (io.github.webrtc-sdk:android): its native media engine loads on
 * Android only and the camera is a device, so this plain Java replacement keeps the called members
 * and the JSEP signalling states (offer, answer, ICE candidates, added tracks) without media.
 */
package org.webrtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

public class SurfaceViewRenderer extends SurfaceView implements VideoSink {
    private boolean initialized;
    private boolean mirror;
    private int framesRendered;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    public SurfaceViewRenderer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(EglBase.Context sharedContext, RendererCommon.RendererEvents rendererEvents) {
        initialized = true;
    }

    public void setMirror(boolean mirror) {
        this.mirror = mirror;
    }

    public boolean isMirror() {
        return mirror;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void clearImage() {
        framesRendered = 0;
    }

    public void release() {
        initialized = false;
    }

    public int getFramesRendered() {
        return framesRendered;
    }

    @Override
    public void onFrame(VideoFrame frame) {
        if (initialized) {
            framesRendered++;
        }
    }
}
