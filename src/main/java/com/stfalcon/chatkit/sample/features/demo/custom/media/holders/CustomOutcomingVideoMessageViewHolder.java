/*
 * Fills the user's own video bubble with the video's size text and its HH:mm creation time, and
 * binds no sender name or avatar.
 */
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

/**
 * Holder of the user's own video message: size of the file (the activity opens or downloads it on a bubble click).
 */
public class CustomOutcomingVideoMessageViewHolder extends MessageHolders.BaseMessageViewHolder<Message> {

    public CustomOutcomingVideoMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        // The size is written into the view whose id is duration, the same id the voice holders
        // use for the recording length.
        TextView size = itemView.findViewById(R.id.duration);
        // Without a video attachment the view keeps its previous text; a video built with a null
        // size shows the text for 0.
        if (size != null && message.getVideo() != null) {
            size.setText(FormatUtils.getSizeStringInMb(message.getVideo().getSize()));
        }

        TextView time = itemView.findViewById(R.id.messageTime);
        if (time != null && message.getCreatedAt() != null) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }
}
