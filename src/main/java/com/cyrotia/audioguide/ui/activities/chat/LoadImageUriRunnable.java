/*
 * Starts a Glide bitmap load of a Uri from its HandlerThread after posting a UI task.
 * ImageLoadListener receives the decoded bitmap together with the thread and the name.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.net.Uri;
import android.os.HandlerThread;

import tasks.ActivityUpdateRunnable;

public final class LoadImageUriRunnable implements Runnable
{
    public final CustomHolderMessagesActivity activity;
    public final Uri uri;
    public final HandlerThread thread;
    public final String name;

    @Override
    public final void run() {
        activity.runOnUiThread(new ActivityUpdateRunnable(activity, 5));
        com.bumptech.glide.RequestBuilder<android.graphics.Bitmap> request = com.bumptech.glide.Glide.with(activity.activityContext).asBitmap();
        request.load(uri);
        // The thread and name are handed to the listener. Nothing here waits for the result or
        // quits the thread.
        request.listener(new ImageLoadListener(activity, thread, name));
        request.submit();
    }

    public LoadImageUriRunnable(CustomHolderMessagesActivity activity, Uri uri, HandlerThread thread, String name) {
        this.activity = activity;
        this.uri = uri;
        this.thread = thread;
        this.name = name;
    }
}
