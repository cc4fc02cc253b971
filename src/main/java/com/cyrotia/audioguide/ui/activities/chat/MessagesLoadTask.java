/*
 * Reads one window of a room's messages from chatDb, records the window's end times on the
 * activity, pads the list with empty sentinel messages where more can be loaded, and hands it to
 * MessagesUpdateTask on the UI thread. The mode picks an initial window, a forward step from
 * lastTimestamp or a backward step from firstTimestamp. The shared loadCounter counts the forward
 * steps still to undo.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.common.data.model.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public final class MessagesLoadTask implements Runnable {
  public final ChatHistoryActivity chatActivity;
  public final int loadMode;

  @Override
  public final void run() {
    ChatHistoryActivity chatActivity = this.chatActivity;
    int mode = this.loadMode;
    Objects.requireNonNull(chatActivity);
    ArrayList<Message> messages = null;
    boolean reset = false;
    boolean portionLoaded = false;
    boolean previousLoaded = false;
    boolean nextLoaded = false;
    if (mode == 0) {
      // initial load
      chatActivity.loadCounter.set(0);
      messages = chatActivity.chatDb
          .getMessagesByRoomId(chatActivity.roomId, 50, 0, 0);
      // A full page of 50 means more may exist, so an end sentinel is added.
      portionLoaded = messages.size() >= 50;
      previousLoaded = true;
    } else if (mode == 1 && chatActivity.lastTimestamp > 0) {
      // load more starting from lastTimestamp
      chatActivity.loadCounter.incrementAndGet();
      messages = chatActivity.chatDb
          .getMessagesByRoomId(chatActivity.roomId, 50, chatActivity.lastTimestamp, 0);
      nextLoaded = true;
      previousLoaded = true;
      int size = messages.size();
      // Exactly 51 rows drops the last one and marks more as available; any other size keeps every
      // row and leaves portionLoaded false.
      if (size == 51) {
        messages.remove(size - 1);
        portionLoaded = true;
      }
    } else if (mode == 2 && chatActivity.firstTimestamp > 0) {
      // load more starting from firstTimestamp
      int counter = chatActivity.loadCounter.decrementAndGet();
      // After one forward step and one backward step the counter goes from 1 to 0, so this reads
      // up to 2000 rows bounded by firstTimestamp instead of 50, and no nextLoaded sentinel
      // follows.
      if (counter == 0) {
        // load all remaining messages
        messages = chatActivity.chatDb
            .getMessagesByRoomId(chatActivity.roomId, 2000, 0, chatActivity.firstTimestamp);
      } else {
        // load one more portion
        messages = chatActivity.chatDb
            .getMessagesByRoomId(chatActivity.roomId, 50, 0, chatActivity.firstTimestamp);
        int size = messages.size();
        if (size == 51) messages.remove(size - 1);
        nextLoaded = true;
      }
      // Mode 2 always sets portionLoaded and reset, which changes how the list ends are read
      // below.
      portionLoaded = true;
      reset = true;
    } else {
      // initial load
      chatActivity.loadCounter.set(0);
      messages = chatActivity.chatDb
          .getMessagesByRoomId(chatActivity.roomId, 50, 0, 0);
      portionLoaded = messages.size() >= 50;
      previousLoaded = true;
    }
    // An empty result changes no timestamps and posts no update, so the adapter keeps what it
    // already shows.
    if (!messages.isEmpty()) {
      Message message;
      // empty messages with extreme dates mark the ends where more can be loaded
      if (reset) {
        // With reset the ends are swapped: lastTimestamp comes from the first item and
        // firstTimestamp from the last, and the sentinel with the larger date goes last. Without
        // reset, both the timestamps and the sentinel positions are mirrored.
        chatActivity.lastTimestamp = messages.get(0)
            .getCreatedAt().getTime();
        chatActivity.firstTimestamp = messages.get(messages.size() - 1)
            .getCreatedAt().getTime();
        if (nextLoaded) {
          message = new Message("", new User("", "", "", true), null);
          message.setText("");
          message.setCreatedAt(new Date(1935037699000L));
          messages.add(message);
        }
        if (portionLoaded) {
          message = new Message("", new User("", "", "", true), null);
          message.setText("");
          message.setCreatedAt(new Date(1000000L));
          messages.add(0, message);
        }
      } else {
        chatActivity.lastTimestamp = messages.get(messages.size() - 1)
            .getCreatedAt().getTime();
        chatActivity.firstTimestamp = messages.get(0)
            .getCreatedAt().getTime();
        if (portionLoaded) {
          message = new Message("", new User("", "", "", true), null);
          message.setText("");
          message.setCreatedAt(new Date(1000000L));
          messages.add(message);
        }
        if (nextLoaded) {
          message = new Message("", new User("", "", "", true), null);
          message.setText("");
          message.setCreatedAt(new Date(1935037699000L));
          messages.add(0, message);
        }
      }
      chatActivity.chatDb.fillOutUsersCustomNames(MessageHolders.getUserNamesMap());
      // reset and previousLoaded become the adapter's two flags: mode 2 sends true and false, and
      // every other path sends false and true.
      chatActivity.runOnUiThread(new MessagesUpdateTask(chatActivity, messages,
          reset, previousLoaded));
    }
  }

  public MessagesLoadTask(ChatHistoryActivity chatActivity, int loadMode) {
    this.chatActivity = chatActivity;
    this.loadMode = loadMode;
  }
}
