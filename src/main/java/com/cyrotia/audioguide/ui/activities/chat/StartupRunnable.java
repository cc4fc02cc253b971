/*
 * Runnable with two modes. Mode 0 synchronises chat messages for ChatStartActivity and quits the
 * HandlerThread passed as payload on every exit; any other mode adds a video message to
 * CustomHolderMessagesActivity. Mode 0 reports success, a caught Exception or an escaping
 * Throwable to the UI thread through three different runnables.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.os.HandlerThread;

import app.call.webrtc.ActivityActionRunnable;
import app.callbacks.TaskRunnable2;
import app.tasks.UiTaskRunnable;
import com.cyrotia.audioguide.ui.activities.AGActionBarActivity;
import logging.Logger2;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class StartupRunnable implements Runnable {
  public final int mode;
  public final AGActionBarActivity activity;
  public final Object payload;

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        ChatStartActivity activity = (ChatStartActivity) this.activity;
        HandlerThread thread = (HandlerThread) this.payload;
        Objects.requireNonNull(activity);
        // fetch and send chat messages, then report the outcome on the UI thread
        failed:
        {
          try {
            try {
              ExecutorService executor = Executors.newFixedThreadPool(2);

              // The user found here decides whether fetching and sending run one after another or
              // at the same time.
              activity.chatUser = activity.chatDB.getChatUserById(null);

              if (activity.chatUser == null) {
                // With no user, the fetch completes before the send starts; in both branches the
                // send is skipped while ChatSyncHelper.sendInProgress is set.
                executor.submit(new ChatSyncHelper.GetMessagesTask()).get();
                if (!ChatSyncHelper.sendInProgress) {
                  executor.submit(new ChatSyncHelper.SendMessagesTask(null)).get();
                }
              } else {
                Future getFuture = executor.submit(new ChatSyncHelper.GetMessagesTask());
                Future sendFuture = null;
                if (!ChatSyncHelper.sendInProgress) {
                  sendFuture = executor.submit(new ChatSyncHelper.SendMessagesTask(null));
                }

                getFuture.get();
                if (sendFuture != null) {
                  sendFuture.get();
                }
              }

              executor.shutdown();
            } catch (Exception e) {
              Logger2.error("ChatStartActivity", "Exception!!!", e);
              // Any Exception, including an ExecutionException from get(), is logged and jumps
              // past the success report to UiTaskRunnable(activity, 4).
              break failed;
            }
          } catch (Throwable e) {
            activity.runOnUiThread(new ActivityActionRunnable(activity, 2));
            thread.quit();
            throw e;
          }

          activity.runOnUiThread(new TaskRunnable2(activity, 3));
          thread.quit();
          return;
        }

        activity.runOnUiThread(new UiTaskRunnable(activity, 4));
        thread.quit();
        break;
      }
      default: {
        CustomHolderMessagesActivity activity = (CustomHolderMessagesActivity) this.activity;
        ChatMessage message = (ChatMessage) this.payload;
        activity.addVideoMessage(message);
      }
    }
  }

  public StartupRunnable(AGActionBarActivity activity, Object payload, int mode) {
    this.mode = mode;
    this.activity = activity;
    this.payload = payload;
  }
}
