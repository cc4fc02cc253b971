/*
 * Click listener whose kind, fixed at construction, picks both the action and the type that target
 * is cast to. Kind 0 switches the camera of the local peer in a ChatSessionActivity's call
 * session. Any other kind sets a RateView's rating to 4.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.view.View;

import com.cyrotia.audioguide.ui.components.RateView;

import org.webrtc.CameraVideoCapturer;

import app.call.webrtc.LocalPeer;

public final class CameraClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                LocalPeer localPeer = ((ChatSessionActivity) this.target).callSession.callConfig;
                // With no local peer or no camera capturer yet, the click does nothing.
                if (localPeer != null) {
                    CameraVideoCapturer cameraVideoCapturer = localPeer.cameraCapturer;
                    if (cameraVideoCapturer != null) {
                        cameraVideoCapturer.switchCamera(null);
                        return;
                    }
                    return;
                }
                return;
            default:
                ((RateView) this.target).setRating(4);
                return;
        }
    }

    public CameraClickListener(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }
}
