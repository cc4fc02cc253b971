/*
 * Drives the sliding POI panel of a map screen and ties its play button to the shared PoiPlayer.
 * The constructor looks up the panel's views, wires the play button, registers the noisy-audio
 * receiver and adds listeners to RouteController and to the player's state listeners, so the
 * helper is live from construction until its owner tears it down. showPoi stores the POI that the
 * play button reads. Every change to player state or panel content goes through
 * PlayerObserver.refresh, which redraws the play icon.
 */
package com.cyrotia.audioguide.ui.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.cyrotia.audioguide.london.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.sothree.slidinguppanel.SlidingUpPanelLayout.PanelState;

import app.player.RouteController;
import app.poi.PoiItem;
import events2.CancelledResult;
import events2.Callback;
import events2.ErrorResult;
import player.PoiPlayer;

/**
 * The sliding POI panel of a map screen: shows the chosen POI's title and text and a play button
 * for its audio. A player error or cancel hides the panel; headphones being unplugged pause the
 * player. The owner removes the listeners and calls receiver.unregister, observer.cleanup and
 * cleanup when it is destroyed.
 */
public final class SlidingPanelHelper {
    public final BaseMapActivity activity;
    public final SlidingUpPanelLayout panelLayout;
    public final TextView titleView;
    public final TextView descriptionView;
    public final ImageButton playButton;
    public final ImageButton prevButton;
    public final ImageButton nextButton;
    /**
     * The POI the play button acts on; it is null after cleanup or when showPoi was given null,
     * and then a press does nothing.
     */
    public PoiItem poi;

    public final Callback<ErrorResult> errorListener = new Callback<ErrorResult>() {
        @Override
        public void onEvent(ErrorResult event) {
            panelLayout.setPanelState(PanelState.HIDDEN);
        }
    };

    public final Callback<CancelledResult> cancelListener = new Callback<CancelledResult>() {
        @Override
        public void onEvent(CancelledResult event) {
            panelLayout.setPanelState(PanelState.HIDDEN);
        }
    };

    /**
     * A player state change only triggers a redraw of the play icon, which PlayerObserver posts to
     * the main thread.
     */
    public final PoiPlayer.StateChangeListener stateListener = new PoiPlayer.StateChangeListener() {
        @Override
        public void onStateChanged() {
            observer.refresh();
        }
    };

    public final NoisyAudioReceiver receiver;
    public final PlayerObserver observer = new PlayerObserver();

    public SlidingPanelHelper(BaseMapActivity activity, SlidingUpPanelLayout panelLayout) {
        this.activity = activity;
        this.panelLayout = panelLayout;
        // Any of these lookups yields null when the layout lacks that id, which is why each use
        // below checks for null.
        this.titleView = panelLayout.findViewById(R.id.textHeaderView);
        this.descriptionView = panelLayout.findViewById(R.id.htmlDescription);
        this.playButton = panelLayout.findViewById(R.id.audioPlay);
        this.prevButton = panelLayout.findViewById(R.id.prevPoi);
        this.nextButton = panelLayout.findViewById(R.id.nextPoi);
        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (poi == null) {
                        return;
                    }
                    // A free player starts the stored POI; otherwise the press toggles whatever
                    // the player holds, which need not be the POI shown in the panel.
                    if (PoiPlayer.instance.isFree()) {
                        PoiPlayer.instance.playPoi(poi);
                    } else {
                        PoiPlayer.instance.togglePauseOrPlay();
                    }
                    observer.refresh();
                }
            });
        }
        // The receiver is registered as soon as the helper exists and stays registered with the
        // activity until receiver.unregister is called.
        receiver = new NoisyAudioReceiver(activity);
        RouteController.getInstance().addListener(ErrorResult.class, errorListener);
        RouteController.getInstance().addListener(CancelledResult.class, cancelListener);
        PoiPlayer.instance.getStateListeners().add(stateListener);
    }

    /**
     * Shows the POI in the panel, which slides to the given state; the previous and next buttons
     * show only when asked for.
     */
    public void showPoi(PoiItem poi, PanelState state, boolean prevVisible, boolean nextVisible) {
        this.poi = poi;
        // A null POI leaves the previous title and text on screen while poi is cleared.
        if (poi != null) {
            if (titleView != null) {
                titleView.setText(poi.getTitle());
            }
            if (descriptionView != null) {
                descriptionView.setText(poi.getBodyText());
            }
        }
        if (prevButton != null) {
            prevButton.setVisibility(prevVisible ? View.VISIBLE : View.GONE);
        }
        if (nextButton != null) {
            nextButton.setVisibility(nextVisible ? View.VISIBLE : View.GONE);
        }
        // The icon refresh is only posted, so it runs after this method returns.
        observer.refresh();
        panelLayout.setPanelState(state);
    }

    /** Forgets the POI and hides the panel. */
    public void cleanup() {
        poi = null;
        panelLayout.setPanelState(PanelState.HIDDEN);
    }

    /** Pauses the player when the audio output is about to switch to the speaker. */
    public static final class NoisyAudioReceiver extends BroadcastReceiver {
        public final Context context;
        /**
         * Tracks registration so that unregisterReceiver runs at most once; a second unregister
         * call does nothing.
         */
        public boolean registered;

        public NoisyAudioReceiver(Context context) {
            this.context = context;
            context.registerReceiver(this, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
            registered = true;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only a playing player is toggled, so the broadcast never resumes a paused one.
            if (PoiPlayer.instance.isPlaying()) {
                PoiPlayer.instance.togglePause();
            }
        }

        public void unregister() {
            if (registered) {
                context.unregisterReceiver(this);
                registered = false;
            }
        }
    }

    /** Keeps the play button in step with the player, on the main thread. */
    public final class PlayerObserver {
        /**
         * Bound to the main looper, so refresh can be called from any thread and the icon is still
         * set on the main thread.
         */
        public final Handler handler = new Handler(Looper.getMainLooper());
        public final Runnable update = new Runnable() {
            @Override
            public void run() {
                if (playButton != null) {
                    playButton.setImageResource(PoiPlayer.instance.isPlaying()
                            ? R.drawable.ic_pause_24px_wrapper : R.drawable.ic_play_arrow_24px_wrapper);
                }
            }
        };

        public void refresh() {
            handler.post(update);
        }

        public void cleanup() {
            // Drops an update that is still queued, so no icon change runs after teardown.
            handler.removeCallbacks(update);
        }
    }
}
