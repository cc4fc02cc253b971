/*
 * Fills the user's own text bubble with the message text and its creation time formatted as HH:mm
 * in the default locale, skipping any view the layout lacks.
 */
package com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Holder of the user's own text message.
 */
public class CustomOutcomingTextMessageViewHolder extends MessageHolders.BaseMessageViewHolder<Message> {

    public CustomOutcomingTextMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        TextView text = itemView.findViewById(R.id.messageText);
        if (text != null) {
            // A null text is passed straight to setText, which makes a TextView show nothing.
            text.setText(message.getText());
        }

        TextView time = itemView.findViewById(R.id.messageTime);
        // Without a creation date the time view is left unchanged.
        if (time != null && message.getCreatedAt() != null) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }
}
