package com.stfalcon.chatkit.sample.features.demo.custom.media.holders;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;
import com.stfalcon.chatkit.messages.MessageHolders;
import com.stfalcon.chatkit.sample.common.data.model.Message;
import com.stfalcon.chatkit.sample.utils.FormatUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import com.stfalcon.chatkit.sample.features.demo.custom.holder.holders.messages.CustomIncomingImageMessageViewHolder.OnAvatarClickListener;

/**
 * Holder of an incoming video message: size of the file (the activity opens or downloads it on a bubble click); shows the sender's name and avatar, and a click on the avatar goes to the payload's listener.
 */
public class CustomIncomingVideoMessageViewHolder extends MessageHolders.BaseMessageViewHolder<Message> {

    public CustomIncomingVideoMessageViewHolder(View itemView, Object payload) {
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

        TextView size = itemView.findViewById(R.id.duration);
        if (size != null && message.getVideo() != null) {
            size.setText(FormatUtils.getSizeStringInMb(message.getVideo().getSize()));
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
}
