package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.london.R;

public final class JournalPlayToggleClickListener implements android.view.View.OnClickListener {
    public final JournalPlaybackActivity activity;

    public JournalPlayToggleClickListener(JournalPlaybackActivity journalPlaybackActivity) {
        this.activity = journalPlaybackActivity;
    }

    public final void onClick(View view) {
        // A pause happens only when the playlist has entries. With a null or empty list, a click
        // while playing changes nothing.
        if (this.activity.playing) {
            if (this.activity.playlist != null && this.activity.playlist.size() != 0) {
                this.activity.playing = false;
                this.activity.pausePlayback();
            }
            return;
        }
        // Starting only sets the flag and the button icon here.
        this.activity.playing = true;
        this.activity.playButtonImage.setImageResource(R.drawable.play_28_blue);
    }
}
