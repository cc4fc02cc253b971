package com.cyrotia.audioguide.ui.activities.hotels;

import android.media.MediaPlayer;

public final class PlaybackCompletionListener implements MediaPlayer.OnCompletionListener {
    public final JournalPlaybackActivity activity;

    public PlaybackCompletionListener(JournalPlaybackActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCompletion(MediaPlayer mediaPlayer) {
        // Visibility 8 is View.GONE; both overlays are removed at once, and hideRunnable runs 100
        // ms later.
        this.activity.firstOverlay.setVisibility(8);
        this.activity.secondOverlay.setVisibility(8);
        this.activity.handler.postDelayed(this.activity.hideRunnable, 100L);
    }
}
