/*
 * Runs on the UI thread to replace the adapter's content with one loaded window. It clears every
 * message, then appends the list with the two flags from MessagesLoadTask, so successive loads do
 * not pile up.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.stfalcon.chatkit.sample.common.data.model.Message;

import java.util.ArrayList;

public final class MessagesUpdateTask implements Runnable {
  public final ChatHistoryActivity chatActivity;
  public final ArrayList messages;
  public final boolean hasMoreBefore;
  public final boolean hasMoreAfter;

  @Override
  public final void run() {
    ChatHistoryActivity chatActivity = this.chatActivity;
    // The raw field is cast back to a list of Message.
    ArrayList<Message> messages = this.messages;
    boolean hasMoreBefore = this.hasMoreBefore;
    boolean hasMoreAfter = this.hasMoreAfter;
    chatActivity.messagesAdapter.clear();
    chatActivity.messagesAdapter.addToEnd(messages, hasMoreBefore, hasMoreAfter);
  }

  public MessagesUpdateTask(ChatHistoryActivity chatActivity,
      ArrayList<Message> messages, boolean hasMoreBefore,
      boolean hasMoreAfter) {
    this.chatActivity = chatActivity;
    this.messages = messages;
    this.hasMoreBefore = hasMoreBefore;
    this.hasMoreAfter = hasMoreAfter;
  }
}
