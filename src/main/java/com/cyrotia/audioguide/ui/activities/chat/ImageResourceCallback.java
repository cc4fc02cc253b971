/*
 * Receives the bitmap that Glide decodes for a picked image, saves a scaled copy as a new image
 * message, uploads it when online, and reports the outcome on the UI thread. Saving, storing and
 * uploading happen in onResourceReady, and decode failures arrive in onLoadFailed. Both callbacks
 * quit the HandlerThread that started the load, so one instance serves one request.
 * hideLoadingView hides the activity's spinner and does nothing if that layout is missing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.graphics.Bitmap;
import android.os.HandlerThread;
import android.view.View;

import tasks.ActivityUpdateRunnable;
import app.call.webrtc.ActionRunnable;
import app.call.webrtc.ActivityActionRunnable;
import app.call.webrtc.BackgroundTaskRunnable;
import app.call.webrtc.TaskRunnable;
import app.call.webrtc.ToastAndActionRunnable;
import app.state.AppState;

import java.io.File;
import java.util.ArrayList;

import logging.Logger2;

import com.bumptech.glide.load.engine.GlideException;

public final class ImageResourceCallback implements com.bumptech.glide.request.RequestListener
{
    public final CustomHolderMessagesActivity activity;
    public final HandlerThread thread;
    /**
     * Destination of the scaled bitmap, which also becomes the new message's media path.
     */
    public final String path;
    /**
     * File deleted once the message has been stored. Any error from the deletion is ignored.
     */
    public final String fileName;

    public static void hideLoadingView(final ImageResourceCallback callback) {
        View loadingView = callback.activity.spinnerLayout;
        if (loadingView != null) {
            // 8 is View.GONE, and invalidate asks for a redraw.
            loadingView.setVisibility(8);
            callback.activity.spinnerLayout.invalidate();
        }
    }

    @Override
    public final boolean onResourceReady(final Object o, final Object o2, final com.bumptech.glide.request.target.Target g_2, final com.bumptech.glide.load.DataSource b, final boolean b2) {
        final Bitmap bm = (Bitmap)o;
        boolean saved = false;
        try {
            try {
                CustomHolderMessagesActivity.saveScaledBitmap(activity, bm, path);
                final ChatMessage chatMessage = this.activity.createAndStoreMessage(path, "IMAGE", ".jpg", 0);
                // The new message is pushed to the UI only when loadCounter is 0, that is, when no
                // history load is running.
                if (ChatHistoryActivity.loadCounter.get() == 0) {
                    this.activity.runOnUiThread(new ToastAndActionRunnable(this, chatMessage, 1));
                }
                // When offline, the message stays stored locally and is not uploaded here.
                if (AppState.isConnectionUsable()) {
                    final ArrayList<ChatMessage> list = new ArrayList<ChatMessage>();
                    list.add(chatMessage);
                    this.activity.uploadMessages(list);
                }
                saved = true;
            }
            catch (Exception e) {
                this.activity.runOnUiThread(new ActivityActionRunnable(this, 4));
                Logger2.error("CustomHolderMessagesActivity", "Exception!!!", (Throwable)e);
                // deleteMediaFiles is given the destination path, so files for the failed message
                // are removed.
                CustomHolderMessagesActivity.deleteMediaFiles(this.activity, this.path);
            }
            // The source file is deleted only after everything succeeded, so on failure the
            // original file is kept.
            if (saved) {
                try {
                    new File(this.fileName).delete();
                }
                catch (Exception ex) {}
            }
        }
        catch (Throwable t) {
            this.activity.runOnUiThread(new ActionRunnable(this, 4));
            this.thread.quitSafely();
            throw t;
        }
        // Both branches return false so that Glide goes on to notify its target as usual.
        if (!saved) {
            this.activity.runOnUiThread(new BackgroundTaskRunnable(this, 4));
            this.thread.quitSafely();
            return false;
        }
        this.activity.runOnUiThread(new ActivityUpdateRunnable(this, 6));
        this.thread.quitSafely();
        return false;
    }

    public ImageResourceCallback(final CustomHolderMessagesActivity activity, final HandlerThread thread, final String path, final String fileName) {
        this.activity = activity;
        this.thread = thread;
        this.path = path;
        this.fileName = fileName;
    }

    @Override
    public final boolean onLoadFailed(final GlideException r_2, final Object o, final com.bumptech.glide.request.target.Target g_2, final boolean b) {
        Logger2.error("CustomHolderMessagesActivity", "Exception!!!", (Throwable)r_2);
        this.activity.runOnUiThread(new TaskRunnable(this, 3));
        this.thread.quitSafely();
        return false;
    }
}
