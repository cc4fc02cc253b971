/*
 * Fills the user's own image bubble and binds no sender name or avatar. The image loader inherited
 * from the base holder gets the image view, the message's image url, the payload, the tag
 * "message" and the message id. The creation time is shown as HH:mm in the default locale.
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
 * Holder of the user's own image message (the image file is fetched and decrypted by the image loader when missing).
 */
public class CustomOutcomingImageMessageViewHolder extends MessageHolders.BaseMessageViewHolder<Message> {

    public CustomOutcomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        ImageView image = itemView.findViewById(R.id.image);
        // If the layout has no image view or no loader was set, the image is left as it is.
        if (image != null && imageLoader != null) {
            imageLoader.loadImage(image, message.getImageUrl(), payload, "message", message.getId());
        }

        TextView time = itemView.findViewById(R.id.messageTime);
        if (time != null && message.getCreatedAt() != null) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }
}
