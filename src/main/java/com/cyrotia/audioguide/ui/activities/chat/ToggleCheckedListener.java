/*
 * Reacts to the call screen's toggle buttons in a ChatSessionActivity. The speaker button swaps
 * its icon and turns the speakerphone on or off. The camera button swaps its icon, changes the
 * local preview's visibility and mirroring, and flips the local video track.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.google.android.material.button.MaterialButtonToggleGroup;
import com.cyrotia.audioguide.london.R;

import java.util.Objects;

import org.webrtc.MediaStreamTrack;

import app.call.webrtc.BasePeer;
import app.call.webrtc.PeerSession;

public final class ToggleCheckedListener implements MaterialButtonToggleGroup.OnButtonCheckedListener {
    public final ChatSessionActivity activity;

    public ToggleCheckedListener(ChatSessionActivity chatSessionActivity) {
        this.activity = chatSessionActivity;
    }

    @Override
    public final void onButtonChecked(MaterialButtonToggleGroup materialButtonToggleGroup, int i, boolean z) {
        ChatSessionActivity chatSessionActivity = this.activity;
        Objects.requireNonNull(chatSessionActivity);
        // Checks from buttons with other ids are ignored.
        if (i == R.id.change_speaker) {
            if (z) {
                chatSessionActivity.speakerButton.setIcon(chatSessionActivity.getDrawable(R.drawable.ic_loud_speaker));
                chatSessionActivity.audioManager.setSpeakerphoneOn(true);
                chatSessionActivity.audioManager.setMode(3);
                return;
            }
            chatSessionActivity.speakerButton.setIcon(chatSessionActivity.getDrawable(R.drawable.ic_quiet_speaker));
            chatSessionActivity.audioManager.setSpeakerphoneOn(false);
            // Both branches set the same audio mode; only the icon and the speakerphone flag
            // depend on z.
            chatSessionActivity.audioManager.setMode(3);
        } else if (i == R.id.turn_camera) {
            if (z) {
                chatSessionActivity.turnCameraButton.setIcon(chatSessionActivity.getDrawable(R.drawable.ic_camera_off));
                chatSessionActivity.localView.setVisibility(4);
            } else {
                chatSessionActivity.turnCameraButton.setIcon(chatSessionActivity.getDrawable(R.drawable.ic_video_call));
                chatSessionActivity.localView.setVisibility(0);
            }
            // Mirroring takes the old value before it is flipped, so it alternates with each
            // toggle: starting from false, setMirror(false) runs and the field becomes true.
            chatSessionActivity.localView.setMirror(chatSessionActivity.mirrorLocal);
            chatSessionActivity.mirrorLocal = !chatSessionActivity.mirrorLocal;
            // With no session, config or video track yet, only the view changes above take effect.
            PeerSession peerSession = chatSessionActivity.callSession;
            if (peerSession != null) {
                BasePeer basePeer = peerSession.callConfig;
                if (basePeer != null) {
                    MediaStreamTrack videoTrack = basePeer.videoTrack;
                    if (videoTrack != null) {
                        // The track is inverted from its own current state rather than set from z.
                        videoTrack.setEnabled(!videoTrack.enabled());
                    }
                }
            }
        }
    }
}
