/*
 * Fills the user's own voice bubble with the recording length formatted by
 * FormatUtils.getDurationString, a play icon and the HH:mm creation time. It binds no sender name
 * or avatar, and each view is skipped if the layout lacks it.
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
 * Holder of the user's own voice message: duration and play button (playback is driven by the activity on a bubble click).
 */
public class CustomOutcomingVoiceMessageViewHolder extends MessageHolders.BaseMessageViewHolder<Message> {

    /**
     * Own bubbles use the white play icon, while the incoming voice holder uses a black one.
     */
    static final int ICON_PLAY = R.drawable.chat_play_white;

    public CustomOutcomingVoiceMessageViewHolder(View itemView, Object payload) {
        super(itemView, payload);
    }

    @Override
    public void onBind(Message message) {
        TextView duration = itemView.findViewById(R.id.duration);
        // Without a voice attachment the view keeps its previous text; a voice built with a null
        // duration shows the text for 0.
        if (duration != null && message.getVoice() != null) {
            duration.setText(FormatUtils.getDurationString(message.getVoice().getDuration()));
        }
        ImageView play = itemView.findViewById(R.id.play_button);
        // Because the icon is set on every bind, a reused holder always shows the play icon,
        // whatever it showed before.
        if (play != null) {
            play.setImageResource(ICON_PLAY);
        }

        TextView time = itemView.findViewById(R.id.messageTime);
        if (time != null && message.getCreatedAt() != null) {
            time.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(message.getCreatedAt()));
        }
    }
}
