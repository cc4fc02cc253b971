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
        com.bumptech.glide.h request = com.bumptech.glide.b_2.f(activity.activityContext).i();
        request.J = path;
        request.L = true;
        // Arguments go in as name, then path. The callback saves the scaled image under name,
        // deletes the file at path once saved, and quits the thread.
        request.x(new ImageResourceCallback(activity, thread, name, path));
        request.z();
    }

    public LoadImagePathRunnable(CustomHolderMessagesActivity activity, String path, HandlerThread thread, String name) {
        this.activity = activity;
        this.path = path;
        this.thread = thread;
        this.name = name;
    }
}
