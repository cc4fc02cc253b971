/*
 * Handles the result of a Glide bitmap load for a chat image identified by messageId. On success
 * it saves a scaled copy and stores a chat message for it, then shows and uploads that message
 * when conditions allow. On failure it logs the error. Both outcomes hide the activity's spinner
 * on the UI thread and quit the HandlerThread that was passed in.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.view.View;

import app.state.AppState;
import logging.Logger2;

import java.util.ArrayList;
import java.util.List;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

public final class ImageLoadListener implements RequestListener<Bitmap> {
    public final CustomHolderMessagesActivity activity;
    public final HandlerThread thread;
    public final String messageId;

    public ImageLoadListener(CustomHolderMessagesActivity activity, HandlerThread thread, String messageId) {
        this.activity = activity;
        this.thread = thread;
        this.messageId = messageId;
    }

    /**
     * Hides the activity's spinner layout, if there is one, and invalidates it.
     */
    public static void hideOverlay(ImageLoadListener listener) {
        // The null check covers activities without a spinner layout. Both callers post this
        // through runOnUiThread because it changes a view.
        if (listener.activity.spinnerLayout != null) {
            listener.activity.spinnerLayout.setVisibility(View.GONE);
            listener.activity.spinnerLayout.invalidate();
        }
    }

    @Override
    public boolean onResourceReady(Bitmap resource, Object obj, Target<Bitmap> target, DataSource dataSource, boolean b) {
        try {
            // Process and save the bitmap
            CustomHolderMessagesActivity.saveScaledBitmap(this.activity, resource, this.messageId);

            // Create and store the message
            ChatMessage message = this.activity.createAndStoreMessage(this.messageId, "IMAGE", ".jpg", 0);

            // Add the image message to the UI if appropriate
            if (ChatHistoryActivity.loadCounter.get() == 0) {
                // The message is added to the visible list only while loadCounter is zero;
                // otherwise it is still stored and may be uploaded.
                this.activity.runOnUiThread(new ChatTaskRunnable2(this, message, 0));
            }

            // Upload messages if the connection is usable
            if (AppState.isConnectionUsable()) {
                List<ChatMessage> messages = new ArrayList<>();
                messages.add(message);
                this.activity.uploadMessages(messages);
            }
        } catch (Exception e) {
            // On failure the exception goes to the UI thread as kind 1 of ChatTaskRunnable, and
            // the media files already saved for messageId are deleted.
            this.activity.runOnUiThread(new ChatTaskRunnable(this, e, 1));
            Logger2.error("CustomHolderMessagesActivity", "Exception!!!", e);
            CustomHolderMessagesActivity.deleteMediaFiles(this.activity, this.messageId);
        } finally {
            // Hide the overlay on the UI thread
            this.activity.runOnUiThread(() -> hideOverlay(this));
            // Clean up background thread
            this.thread.quitSafely();
        }
        // Returning false lets Glide go on to deliver the resource to its target as usual.
        return false;
    }

    @Override
    public boolean onLoadFailed(GlideException loadFailure, Object obj, Target<Bitmap> target, boolean b) {
        Logger2.error("CustomHolderMessagesActivity", "Exception!!!", loadFailure);
        // Hide the overlay on load failure
        this.activity.runOnUiThread(() -> hideOverlay(this));
        this.thread.quitSafely();
        return false;
    }
}
