package com.stfalcon.chatkit.sample.features.demo;

import com.cyrotia.audioguide.ui.activities.chat.ChatHistoryActivity;
import com.stfalcon.chatkit.sample.common.data.model.Message;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Message list screen base: the load-more step and the line format used when messages are copied.
 */
public abstract class DemoMessagesActivity extends ChatHistoryActivity {

    /**
     * Loads the next portion of older messages (mode 1 of loadMessages).
     */
    public static void i(DemoMessagesActivity activity) {
        activity.loadMessages(1);
    }

    /**
     * Formats a message as "name: text (date)"; a message without text reads "[attachment]".
     */
    public static String j(Message message) {
        String createdAt = new SimpleDateFormat("MMM d, EEE 'at' h:mm a", Locale.getDefault())
                .format(message.getCreatedAt());
        String text = message.getText();
        if (text == null) {
            text = "[attachment]";
        }
        return String.format(Locale.getDefault(), "%s: %s (%s)", message.getUser().getName(), text, createdAt);
    }
}
