/*
 * Seek bar that tells short taps from real drags. It installs its own change listener in the
 * constructor, keeps any listener set from outside in userListener and forwards every callback to
 * it. When a touch ends, a release within touchIndent of the starting progress counts as a tap,
 * which toggles play or pause according to awaitingPlay. A larger move is reported as a seek.
 * touchIndent is recalculated whenever the maximum or the width changes.
 */
package com.cyrotia.audioguide.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class AudioSeekBar
        extends SeekBar
{
    /**
     * True from the start to the end of a touch; AudioPlayerView reads it to skip external
     * progress updates.
     */
    public boolean tracking;
    public int     startProgress = 0;
    public int     touchIndent   = 0;
    /**
     * True when the next tap means play, false when it means pause.
     */
    public boolean awaitingPlay;
    public OnSeekBarChangeListener userListener;
    public OnPlayPauseListener playPauseListener;

    public AudioSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);

        setMax(100);
        setProgress(0);
        awaitingPlay = true;

        // Calls super directly because this class's own override only stores the listener.
        super.setOnSeekBarChangeListener(new ProgressTrackingListener());
    }

    public final void updateTouchIndent() {
        // Scales a fixed span of 30 against twice the view width in pixels, in progress units.
        // With max 100 and width 600, 100*30/1200 = 2.5 truncates to 2. A zero width gives 0.
        final int touchWidth = 30;
        touchIndent = getWidth() > 0 ? getMax() * touchWidth / (getWidth() * 2) : 0;
    }

    public int getTouchIndent() {
        return touchIndent;
    }

    public void setOnPlayPauseListener(OnPlayPauseListener listener) {
        playPauseListener = listener;
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        userListener = listener;
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateTouchIndent();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
    }

    @Override
    public void setMax(int max) {
        super.setMax(max);
        updateTouchIndent();
    }

    public interface OnPlayPauseListener
    {
        void onSeek(int progress);

        void onPlay();

        void onPause();
    }

    /**
     * The same tap and seek callbacks, under the name some screens use.
     */
    public interface PlaybackListener extends OnPlayPauseListener
    {
    }

    public final class ProgressTrackingListener
            implements SeekBar.OnSeekBarChangeListener
    {
        @Override
        public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (userListener != null) {
                userListener.onProgressChanged(seekBar, progress, fromUser);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar seekBar) {
            tracking = true;

            if (userListener != null) {
                userListener.onStartTrackingTouch(seekBar);
            }

            // Captured after forwarding, so progress changed by a user listener here moves the tap
            // reference.
            startProgress = seekBar.getProgress();
        }

        @Override
        public final void onStopTrackingTouch(SeekBar seekBar) {
            tracking = false;

            if (userListener != null) {
                userListener.onStopTrackingTouch(seekBar);
            }

            // Example: with start 50 and indent 2, a release at 48 to 52 is a tap and 53 is a
            // seek. With indent 0 only an exact return counts as a tap.
            boolean pressedStart = (getProgress() >= startProgress - getTouchIndent()) && (getProgress() <=
                                                                                           startProgress +
                                                                                           getTouchIndent());

            // A tap flips awaitingPlay even when no play/pause listener is attached.
            if (pressedStart) {
                if (awaitingPlay) {
                    awaitingPlay = false;

                    if (playPauseListener != null) {
                        playPauseListener.onPlay();
                    }
                } else {
                    if (playPauseListener != null) {
                        playPauseListener.onPause();
                    }
                    awaitingPlay = true;
                }
            } else {
                if (playPauseListener != null) {
                    playPauseListener.onSeek(seekBar.getProgress());
                }
            }
        }
    }
}
