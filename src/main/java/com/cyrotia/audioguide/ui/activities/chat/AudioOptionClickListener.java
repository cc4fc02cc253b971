/*
 * Starts downloading one voice message from a dialog button. It hands the current chat room's
 * public key and the room's stored cipher key to
 * CustomHolderMessagesActivity.downloadFileInBackground, with the kind "AUDIO".
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.content.DialogInterface;
import android.view.View;

import app.settings.AppPreferences;

import java.util.Map;

/**
 * Starts downloading the voice message of the current room once the dialog button is clicked.
 */
public final class AudioOptionClickListener implements DialogInterface.OnClickListener {
    public final CustomHolderMessagesActivity activity;
    public final View view;
    public final String voiceUrl;
    public final String messageId;

    public AudioOptionClickListener(CustomHolderMessagesActivity activity, View view, String voiceUrl, String messageId) {
        this.activity = activity;
        this.view = view;
        this.voiceUrl = voiceUrl;
        this.messageId = messageId;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        String publicKey = activity.chatRoom.publicKey;
        Map<String, String> cipherMap = AppPreferences.instance.getJsonMap("cipherKeys");
        // The cipher key is looked up by room id in the "cipherKeys" preference map; a room with
        // no entry passes null on.
        String cipherKey = cipherMap.get(activity.chatRoom.id);
        CustomHolderMessagesActivity.downloadFileInBackground(activity, view, voiceUrl, messageId, publicKey, cipherKey, "AUDIO");
    }
}
