/*
 * Moves journal playback to the event the user drags the seek bar to, using the progress value as
 * the event index.
 */
package com.cyrotia.audioguide.ui.activities.hotels;

import android.widget.SeekBar;

public final class JournalSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    public final JournalPlaybackActivity activity;

    public JournalSeekBarListener(JournalPlaybackActivity journalPlaybackActivity) {
        this.activity = journalPlaybackActivity;
    }

    public final void onProgressChanged(SeekBar seekBar, int i, boolean z) {
        // Only user drags are handled, so progress set from code does not move the playback
        // position.
        if (z) {
            this.activity.setCurrentEvent(i);
            this.activity.updateCurrentPosition();
        }
    }

    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}
