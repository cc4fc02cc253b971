/*
 * Stores the file at path as an AUDIO chat message with a ".mp4" extension and duration, then
 * hands it on for display and upload. The message is created and stored first. It is queued on the
 * UI thread through a DispatchRunnable of kind 1, and sent through uploadMessages when the
 * connection is usable. Any failure shows the error toast, and the HandlerThread is ended in every
 * case.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import java.util.ArrayList;
import java.util.Objects;

import logging.Logger2;
import app.state.AppState;

public final class VideoClickListener implements Runnable {
    public final CustomHolderMessagesActivity.MessageHolderListener listener;
    public final String path;
    public final int duration;
    public final HandlerThread handlerThread;

    public VideoClickListener(CustomHolderMessagesActivity.MessageHolderListener messageHolderListener, String path, int duration, HandlerThread handlerThread) {
        this.listener = messageHolderListener;
        this.path = path;
        this.duration = duration;
        this.handlerThread = handlerThread;
    }

    @Override
    public final void run() {
        CustomHolderMessagesActivity.MessageHolderListener messageHolderListener = this.listener;
        String path = this.path;
        int duration = this.duration;
        HandlerThread handlerThread = this.handlerThread;
        Objects.requireNonNull(messageHolderListener);
        try {
            ChatMessage createAndStoreMessage = messageHolderListener.activity.createAndStoreMessage(path, "AUDIO", ".mp4", duration);
            // While loadCounter is above zero, the message is only stored and no DispatchRunnable
            // is queued.
            if (ChatHistoryActivity.loadCounter.get() == 0) {
                messageHolderListener.activity.runOnUiThread(new DispatchRunnable(messageHolderListener, createAndStoreMessage, 1));
            }
            // When offline, no upload is attempted and the message stays as stored.
            if (AppState.isConnectionUsable()) {
                ArrayList<ChatMessage> arrayList = new ArrayList<>();
                arrayList.add(createAndStoreMessage);
                messageHolderListener.activity.uploadMessages(arrayList);
            }
        } catch (Exception e) {
            // ChatRunnable kind 2 on this listener shows the something-went-wrong toast.
            messageHolderListener.activity.runOnUiThread(new ChatRunnable(messageHolderListener, 2));
            Logger2.error("CustomHolderMessagesActivity", "Exception!!!", e);
        } finally {
            handlerThread.quitSafely();
        }
    }
}
