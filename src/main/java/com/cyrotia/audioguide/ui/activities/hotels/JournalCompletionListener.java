package com.cyrotia.audioguide.ui.activities.hotels;

import android.media.MediaPlayer;
import android.view.View;

public final class JournalCompletionListener implements android.media.MediaPlayer.OnCompletionListener {
    public final JournalPlaybackActivity activity;

    public JournalCompletionListener(JournalPlaybackActivity journalPlaybackActivity) {
        this.activity = journalPlaybackActivity;
    }

    /**
     * At the end of playback, hides the pause and stop images, shows the map, and schedules
     * progressUpdater after 100 ms.
     */
    public final void onCompletion(MediaPlayer mediaPlayer) {
        this.activity.pauseImage.setVisibility(8);
        this.activity.stopImage.setVisibility(8);
        this.activity.mapFragment.mapView.setVisibility(View.VISIBLE);
        this.activity.handler.postDelayed(this.activity.progressUpdater, 100);
    }
}
