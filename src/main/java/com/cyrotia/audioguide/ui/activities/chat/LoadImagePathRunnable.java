/*
 * Starts a Glide bitmap load of a local image path from its HandlerThread after posting a UI task.
 * ImageResourceCallback handles the result and quits the thread.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import app.call.webrtc.ActivityActionRunnable;

public final class LoadImagePathRunnable implements Runnable
{
    public final CustomHolderMessagesActivity activity;
    public final String path;
    public final HandlerThread thread;
    public final String name;

    @Override
    public final void run() {
        activity.runOnUiThread(new ActivityActionRunnable(activity, 3));
        com.bumptech.glide.RequestBuilder<android.graphics.Bitmap> request = com.bumptech.glide.Glide.with(activity.activityContext).asBitmap();
        request.load(path);
        // The callback receives name as its destination path and path as the file to delete after
        // saving.
        request.listener(new ImageResourceCallback(activity, thread, name, path));
        // submit returns without waiting, so the thread stays alive until the callback quits it.
        request.submit();
    }

    public LoadImagePathRunnable(CustomHolderMessagesActivity activity, String path, HandlerThread thread, String name) {
        this.activity = activity;
        this.path = path;
        this.thread = thread;
        this.name = name;
    }
}
