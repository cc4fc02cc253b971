/*
 * Starts a background download of a video for the current chat room when a dialog button is
 * pressed. The download is given the room's public key and the cipher key stored for that room in
 * preferences.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;
import android.view.View;

import app.settings.AppPreferences;

import java.util.Map;

public final class VideoSendClickListener implements DialogInterface.OnClickListener {
    public final CustomHolderMessagesActivity activity;
    public final View view;
    public final String videoUrl;
    public final String caption;

    public VideoSendClickListener(CustomHolderMessagesActivity activity, View view, String videoUrl, String caption) {
        this.activity = activity;
        this.view = view;
        this.videoUrl = videoUrl;
        this.caption = caption;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String userId = activity.chatRoom.publicKey;
        Map<String, String> cipherMap = AppPreferences.instance.getJsonMap("cipherKeys");
        String cipherKey = cipherMap.get(activity.chatRoom.id);
        // If the cipherKeys map has no entry for the room, cipherKey is null and is passed on
        // unchanged.
        CustomHolderMessagesActivity.downloadFileInBackground(activity, view, videoUrl, caption, userId, cipherKey, "VIDEO");
    }
}
