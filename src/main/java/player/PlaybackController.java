/*
 * Decides what plays next from PlayerQueue: pending instructions go first, then entries in order.
 * Each entry is either a POI handed to PoiPlayer or a text spoken through TtsHelper. current holds
 * the entry in progress, and null means idle. Every end of playback, whether from PoiPlayer.reset
 * or a DoneCallback, arrives at onPlaybackEnd, which clears current and picks the next item.
 * Entries start on their own only with autoplay or FORCE priority.
 */
package player;

import android.os.Handler;

import java.util.ArrayList;

import app.player.RouteController;

import events2.RouteModeResult;

import app.settings.AppPreferences;
import app.tts.SpeechSynthesizer;
import app.tts.TtsHelper;
import app.ui.GuideUtils;

public final class PlaybackController implements PlayerQueue.StateListener, PlayerQueue.ItemAddedListener, PoiPlayer.PlaybackEndListener {

    public QueueEntry current;
    public ArrayList<Callback> listeners;
    public Handler handler;

    public static PlaybackController instance;

    public PlaybackController() {
        PoiPlayer player = PoiPlayer.instance;
        if (player.endListeners == null) {
            player.endListeners = new ArrayList<>();
        }
        player.endListeners.add(this);
        // The no-argument Handler binds to the constructing thread's Looper; DoneCallback posts
        // onPlaybackEnd through it.
        handler = new Handler();
    }

    @Override
    public void onQueueChanged() {
        // Expects entries to be non-empty, as it is right after addEntry notifies.
        if (isIdle()
                && (isAutoplayEnabled()
                || PlayerQueue.getInstance().entries.getFirst().priority == QueueEntry.Priority.FORCE)) {
            playNext();
        }
    }

    @Override
    public void onItemAdded() {
        if (isIdle()) {
            // speak the next pending item
            PoiPlayer.instance.playNextQueued();
        }
    }

    @Override
    public void onPlaybackEnd() {
        current = null;
        if (!PlayerQueue.getInstance().pending.isEmpty()) {
            PoiPlayer.instance.playNextQueued();
        } else {
            if (PlayerQueue.getInstance().entries.isEmpty()) {
                if (listeners == null) {
                    listeners = new ArrayList<>();
                }
                for (Callback l : listeners) {
                    l.onQueueFinished();
                }
            } else if (isAutoplayEnabled()
                    || PlayerQueue.getInstance().entries.getFirst().priority == QueueEntry.Priority.FORCE) {
                playNext();
            }
        }
    }

    public boolean isAutoplayEnabled() {
        // Needs both the autoplay preference, which defaults to false, and a route mode other than
        // free.
        return AppPreferences.instance.prefs.getBoolean("autoplay", false)
                && RouteController.getInstance().getProgress() != RouteModeResult.RouteMode.free;
    }

    public void playNext() {
        current = PlayerQueue.getInstance().entries.poll();
        if (current.isPoi()) {
            // A FORCE entry sets PAUSED before startPoi with the long text. onReady then leaves
            // the media unstarted and speech is flushed right after queuing, so togglePauseOrPlay
            // resumes it.
            if (current.priority == QueueEntry.Priority.FORCE) {
                PoiPlayer player = PoiPlayer.instance;
                current.poi.getTitle();
                player.setState(PoiPlayer.PlayerState.PAUSED);
                player.startPoi(current.poi, true);
            } else {
                PoiPlayer.instance.playPoi(current.poi);
            }
        } else if (current.type == QueueEntry.EntryType.TTS) {
            String textToSpeak = GuideUtils.normalizeTitle(current.text);
            TtsHelper.getInstance().engine.speakAdd(textToSpeak, new DoneCallback(this), textToSpeak);
        }
    }

    public boolean isIdle() {
        return current == null;
    }

    public void skipCurrent() {
        if (!isIdle()) {
            if (current.isPoi()) {
                // stopAll ends in PoiPlayer.reset, which calls onPlaybackEnd through the end
                // listener list.
                PoiPlayer.instance.stopAll();
            } else {
                SpeechSynthesizer.Holder.INSTANCE.stopSpeaking();
                // Text entries have no reset path, so onPlaybackEnd is called directly.
                onPlaybackEnd();
            }
        }
    }

    public static synchronized PlaybackController getInstance() {
        if (instance == null) {
            instance = new PlaybackController();
        }
        return instance;
    }

    public interface Callback {
        void onQueueFinished();
    }
}
