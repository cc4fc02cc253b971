package com.cyrotia.audioguide.ui.activities.hotels;

import android.view.View;

import com.cyrotia.audioguide.london.R;

public final class JournalPlayToggleClickListener implements android.view.View.OnClickListener {
    public final JournalPlaybackActivity activity;

    public JournalPlayToggleClickListener(JournalPlaybackActivity journalPlaybackActivity) {
        this.activity = journalPlaybackActivity;
    }

    public final void onClick(View view) {
        // A pause happens only when there are playback events. With a null or empty list, a click
        // while playing changes nothing.
        if (!this.activity.paused) {
            if (this.activity.playbackEvents != null && this.activity.playbackEvents.size() != 0) {
                this.activity.paused = true;
                this.activity.playPauseButton.setImageResource(R.drawable.play_28_blue);
            }
            return;
        }
        // Resuming needs a fresh post of the playback step; startPlayback makes it and switches
        // the button to "pause".
        this.activity.paused = false;
        this.activity.startPlayback();
    }
}
