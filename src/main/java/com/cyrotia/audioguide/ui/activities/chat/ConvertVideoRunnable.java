/*
 * Runs on a dedicated HandlerThread to convert a picked video file to MP4 and then send it,
 * reporting back on the UI thread. A conversion failure is shown to the user in the close dialog.
 * Any later failure posts a generic error and is logged. On every path a final UI task is posted
 * and the thread is quit, so each instance owns its thread and runs once.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import app.call.webrtc.BackgroundTaskRunnable;
import app.call.webrtc.TaskRunnable;
import app.tasks.UiTaskRunnable;

import com.cyrotia.audioguide.data.DispatchRunnable;
import com.cyrotia.audioguide.london.R;

import logging.Logger2;

import java.io.File;

public final class ConvertVideoRunnable implements Runnable
{
    public final CustomHolderMessagesActivity activity;
    public final String id;
    public final File file;
    public final HandlerThread thread;

    public ConvertVideoRunnable(CustomHolderMessagesActivity activity, String id, File file, HandlerThread thread) {
        this.activity = activity;
        this.id = id;
        this.file = file;
        this.thread = thread;
    }

    @Override
    public final void run() {
        // Posted first, so the UI shows its busy state before the conversion blocks this thread.
        this.activity.runOnUiThread(new BackgroundTaskRunnable(activity, 3));
        try {
            // The output name is the message id plus .mp4, so id abc gives abc.mp4.
            final String string = this.id + ".mp4";
            boolean b;
            try {
                new VideoConverter().convert(this.file, string);
                b = true;
            }
            catch (Throwable t) {
                b = false;
                StringBuilder append = new StringBuilder();
                String s;
                // Only a missing audio track gets a specific reason. Other errors leave an empty
                // prefix, so the dialog text starts with a space.
                if (t.toString().contains("AudioTrackMissing")) {
                    s = this.activity.getResources().getString(R.string.chat_file_audio_track_not_found);
                }
                else {
                    s = "";
                }
                final CustomHolderMessagesActivity owner = this.activity;
                owner.runOnUiThread(new ChatErrorMessageRunnable(owner, append.append(s).append(" ").append(this.activity.getResources().getString(R.string.chat_file_cannot_insert)).toString(), 1));
            }
            // The video is sent only after a successful conversion. An exception from sendVideo
            // goes to the outer handler.
            if (b) {
                this.activity.sendVideo(this.id);
            }
        }
        catch (Throwable e) {
            try {
                this.activity.runOnUiThread(new ChatRunnable(activity, 1));
                Logger2.error("CustomHolderMessagesActivity", "Exception!!!", e);
            }
            catch (Throwable t) {
                this.activity.runOnUiThread(new DispatchRunnable(activity, 2));
                this.thread.quitSafely();
                throw t;
            }
            this.activity.runOnUiThread(new UiTaskRunnable(activity, 2));
            this.thread.quitSafely();
            return;
        }
        // Normal completion ends here, and that includes a conversion failure that was already
        // shown in the dialog.
        this.activity.runOnUiThread(new TaskRunnable(activity, 2));
        this.thread.quitSafely();
    }
}
