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
 * Holder of an incoming image message (the image file is fetched and decrypted by the image loader when missing); shows the sender's name and avatar, and a click on the avatar goes to the payload's listener.
 */
public class CustomIncomingImageMessageViewHolder extends MessageHolders.BaseMessageViewHolder<Message> {

    public CustomIncomingImageMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        TextView userName = itemView.findViewById(R.id.messageUserName);
        if (userName != null) {
            // A custom name the user gave this sender wins over the sender's own name.
            String name = message.getUser() == null ? null : MessageHolders.getUserNamesMap().get(message.getUser().getId());
            if (name == null || name.isEmpty()) {
                name = message.getUser() == null ? null : message.getUser().getName();
            }
            userName.setText(name == null || name.isEmpty() ? MessageHolders.noName : name);
        }
        final ImageView avatar = itemView.findViewById(R.id.messageUserAvatar);
        if (avatar != null && message.getUser() != null) {
            final String senderId = message.getUser().getId();
            if (imageLoader != null) {
                imageLoader.loadImage(avatar, message.getUser().getAvatar(), payload, "avatar", senderId);
            }
            final Payload p = (Payload) payload;
            avatar.setOnClickListener(v -> {
                if (p != null && p.avatarClickListener != null) {
                    p.avatarClickListener.onAvatarClick(avatar, senderId);
                }
            });
        }

        ImageView image = itemView.findViewById(R.id.image);
        if (image != null && imageLoader != null) {
            imageLoader.loadImage(image, message.getImageUrl(), payload, "message", message.getId());
        }

        TextView time = itemView.findViewById(R.id.messageTime);
        if (time != null && message.getCreatedAt() != null) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }

    /**
     * What the activity hands to this holder.
     */
    public static class Payload {
        public OnAvatarClickListener avatarClickListener;
    }

    /**
     * Called with the avatar view and the sender id when a sender's avatar is clicked.
     */
    public interface OnAvatarClickListener {
        void onAvatarClick(ImageView avatar, String senderId);
    }
}
