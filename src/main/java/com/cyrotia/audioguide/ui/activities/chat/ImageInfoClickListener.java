/*
 * Runnable whose kind, fixed at construction, chooses the work. Kind 0 takes a MessagePoller
 * target and a list of messages as its argument, adds each message to the start of the poller
 * activity's adapter and marks it read in the chat database. Any other kind does nothing.
 */
package com.cyrotia.audioguide.ui.activities.chat;

import com.stfalcon.chatkit.sample.common.data.model.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Objects;

import org.webrtc.VideoFileRenderer;
import org.webrtc.VideoFrame;

public final class ImageInfoClickListener implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                CustomHolderMessagesActivity.MessagePoller messagePoller = (CustomHolderMessagesActivity.MessagePoller) this.target;
                // argument must be an ArrayList of Message, or the casts throw ClassCastException.
                ArrayList arrayList = (ArrayList) this.argument;
                Objects.requireNonNull(messagePoller);
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Message message = (Message) it.next();
                    messagePoller.activity.messagesAdapter.addToStart(message, true);
                    // The read flag is stored as the string "true", right after each message is
                    // added.
                    messagePoller.activity.chatDb.setMessageIsRead(message.getId(), "true");
                }
                return;
            default:
                // (a private lambda body of the WebRTC library stood here; it cannot be called from outside org.webrtc, and no app code posts this kind)
                return;
        }
    }

    public ImageInfoClickListener(Object obj, Object obj2, int i) {
        this.kind = i;
        this.target = obj;
        this.argument = obj2;
    }
}
