/*
 * A single Runnable shared by several call sites, with kind choosing the work: 0 rebinds a remote
 * peer to the activity's remote video view, 1 adds a received voice message to the history list, 2
 * opens a comment grid and 3 sets a loaded drawable on an image holder. target and payload are
 * cast per kind, so each caller must pass the pair that matches its kind or run() throws
 * ClassCastException.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import android.graphics.drawable.Drawable;

import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;
import com.cyrotia.audioguide.data.couch.data.Comment;
import com.cyrotia.audioguide.ui.activities.hotels.GridCommentPollingRunnable;
import app.call.webrtc.RemotePeer;
import app.ui.adapter.ImageLoadListener;

import java.io.File;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;

import org.webrtc.EglRenderer;
import org.webrtc.VideoFileRenderer;

public final class DispatchRunnable implements Runnable {
  public final int kind;
  public final Object target;
  public final Object payload;

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        ChatSessionActivity activity = (ChatSessionActivity) target;
        RemotePeer peer = (RemotePeer) payload;
        peer.renderer = activity.remoteView;
        // The view is cleared and released before init with a fresh EglBase context, so it is set
        // up anew even if it was initialised before; remote video is shown unmirrored.
        peer.renderer.clearImage();
        peer.renderer.release();
        peer.eglBase = org.webrtc.EglBase.create();
        peer.renderer.init(peer.eglBase.getEglBaseContext(), null);
        peer.renderer.setMirror(false);
        return;
      }
      case 1: {
        CustomHolderMessagesActivity.MessageHolderListener listener =
            (CustomHolderMessagesActivity.MessageHolderListener) target;
        ChatMessage message = (ChatMessage) payload;
        ChatHistoryActivity history = listener.activity;
        Objects.requireNonNull(history);
        // The sender gets an empty name, and the message has no text, only a voice attachment.
        User user = new User(message.senderId, "", "currently_not_used", true);
        Message toAdd = new Message(message.id, user, null);
        // For uri "a.ogg" the path is CHAT_DIRECTORY + "/a.ogg".
        toAdd.setVoice(new Message.Voice(
            ChatHistoryActivity.CHAT_DIRECTORY + File.separator + message.uri,
            message.duration
        ));
        // Passing true makes the list scroll to the new message.
        history.messagesAdapter.addToStart(toAdd, true);
        return;
      }
      case 2: {
        GridCommentPollingRunnable poller = (GridCommentPollingRunnable) target;
        Comment comment = (Comment) payload;
        poller.activity.openCommentGrid(comment);
        return;
      }
      case 3: {
        ImageLoadListener listener = (ImageLoadListener) target;
        Drawable drawable = (Drawable) payload;
        listener.holder.pictureView.setImageDrawable(drawable);
        return;
      }
      default: {
        // (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
      }
    }
  }

  public DispatchRunnable(Object target, Object payload, int kind) {
    this.kind = kind;
    this.target = target;
    this.payload = payload;
  }
}
