/*
 * Wires route events to audio playback. The constructor registers one handler per route result
 * class with RouteController and adds a queue-finished listener to PlaybackController. It also
 * offers queries on the current track held by AudioFocusManager and commands to play, skip or
 * cancel POI playback. Handlers keep a reference to this controller to read its Context and player
 * and to change autoPlay. PoiListHandler sets autoPlay and PlaybackStateListener clears it. init
 * creates the shared instance only when none exists, under a double-checked lock on the volatile
 * field.
 */
package app.player;

import android.content.Context;

import com.cyrotia.audioguide.data.AppData;
import com.cyrotia.audioguide.data.ResourceProvider;

import app.playlist.ActivePlayback;
import app.playlist.PlaybackRequest;
import app.playlist.PoiTrack;
import app.playlist.Track;
import app.poi.PoiItem;
import app.tts.AudioFocusManager;
import app.tts.AudioPlayer;
import app.tts.Player;
import app.tts.Playable;
import events2.CancelledResult;
import events2.CodeMessageResult;
import events.DirectionChangedResult;
import events2.DirectionsStepResult;
import events2.ErrorResult;
import events2.FlagResult;
import events2.IdleResult;
import events2.LoadedResult;
import events2.PendingResult;
import events2.TextResult;
import events2.ValueResult;
import events2.WaypointResult;
import player.PlaybackController;
import player.PlayerQueue;
import player.QueueEntry;

import java.util.ArrayList;

@SuppressWarnings("unused")
public final class PlayerController {

    public Context context;

    /**
     * Set once POIs are queued after a waypoint and cleared when the queue finishes away from the
     * finish.
     */
    public boolean autoPlay;

    public Playable player;
    /**
     * Supplies currentPlayer, which every track query here reads; a null currentPlayer means
     * nothing is playing.
     */
    public final AudioFocusManager playerHolder;

    public static volatile PlayerController instance;

    public static void init(Playable player, AudioFocusManager audioFocus, Context ctx) {
        if (instance == null) {
            synchronized (PlayerController.class) {
                if (instance == null) {
                    instance = new PlayerController(player, audioFocus, ctx);
                }
            }
        }
    }

    public PlayerController(Playable player, AudioFocusManager audioFocus, Context ctx) {
        this.player = player;
        this.context = ctx;
        playerHolder = audioFocus;

        // Listeners are registered with the route and playback singletons each time a controller
        // is built, so each new instance adds another set.
        initEventListeners();
    }

    private void initEventListeners() {

        RouteController.getInstance().addListener(IdleResult.class, new IgnoredEventHandler());
        RouteController.getInstance().addListener(LoadedResult.class, new UnusedEventHandler());
        RouteController.getInstance().addListener(ValueResult.class, new StubEventHandler());
        RouteController.getInstance().addListener(DirectionChangedResult.class, new DirectionChangedHandler(this));
        RouteController.getInstance().addListener(DirectionsStepResult.class, new HtmlInstructionsHandler());
        RouteController.getInstance().addListener(WaypointResult.class, new PoiListHandler(this));
        RouteController.getInstance().addListener(PendingResult.class, new PoiNearbyHandler(this));

        // indicate complete playback of the poi
        {
            PlaybackController play = PlaybackController.getInstance();
            PlaybackStateListener stateListener = new PlaybackStateListener(this);
            // The listener list of PlaybackController may not exist yet, so it is created before
            // the first listener is added.
            if (play.listeners == null) {
                play.listeners = new ArrayList<>();
            }
            play.listeners.add(stateListener);
        }
        RouteController.getInstance().addListener(TextResult.class, new PoiSelectHandler());
        RouteController.getInstance().addListener(FlagResult.class, new AutoPauseHandler(this));

    }


    /**
     * Returns null when no player is current, so callers check hasPlayer first or handle null.
     */
    public final Player getPlayer() {
        if (!hasPlayer()) {
            return null;
        }
        return playerHolder.currentPlayer.player;
    }

    public final boolean hasPlayer() {
        return playerHolder.currentPlayer != null;
    }

    public final Track getCurrentTrack() {
        ActivePlayback current = playerHolder.currentPlayer;
        if (current != null) {
            return current.getTrack();
        }

        return null;
    }

    public static String getLocalizedString(PlayerController controller, int textId) {
        return ResourceProvider.getInstance().getPackageLocaleResource(controller.context, textId);
    }

    /**
     * A null track fails the check, so the answer is false whenever nothing is playing.
     */
    public final boolean isPoiTrack(Track track) {
        boolean result = false;
        if (track != null && track instanceof PoiTrack) {
            result = true;
        }
        return result;
    }

    /**
     * Acts only while a POI track is current: it pauses a playing player, then stops the scheduler
     * while holding the AudioFocusManager lock.
     */
    public final void stopIfPlaying() {
        if (hasPlayer() && isPoiTrack(getCurrentTrack())) {
            if (getPlayer().isPlaying()) {
                getPlayer().pause();
            }
            AudioFocusManager focusManager = AudioFocusManager.instance;
            synchronized (focusManager) {
                focusManager.scheduler.stop();
            }
        }
    }

    /**
     * Queue POI playback
     *
     * @param itemId id of the POI to be played
     */
    public final void playPoi(String itemId) {
        // The entry is FORCE priority. There are three cases. With nothing current, it is just
        // added. If the same POI is current, a CodeMessageResult with code 0 is dispatched. If
        // something else is current, the queue is emptied, the entry added and the current entry
        // skipped.
        PoiItem poi = AppData.getInstance().getPoiById(itemId);
        QueueEntry entry = new QueueEntry(poi, QueueEntry.Priority.FORCE);

        if (PlaybackController.getInstance().current!=null) {
            String text = PlaybackController.getInstance().current.text;
            if (PlaybackController.getInstance().current.isPoi() && PlaybackController.getInstance().current.poi.getId().equals(itemId)){
                if (PlaybackController.getInstance().current.poi.getId().equals(itemId)){
                    // the requested POI is already the current entry
                    RouteController.getInstance().dispatchEvent(new CodeMessageResult(0, poi.getId()));
                }
            } else { //otherwise replace the queue with the requested POI and skip the current entry
                PlaybackController play = PlaybackController.getInstance();
                PlayerQueue.getInstance().clearEntries();
                PlayerQueue.getInstance().addEntry(entry);
                play.skipCurrent();
            }
        } else {
            PlayerQueue.getInstance().addEntry(entry);
        }
    }

    /**
     * Acts only when the current track is a POI track with at least one POI. It stops playback,
     * then sets the track's POI, restarted as PoiTrack(poi, 0), as the scheduler's next request
     * and dispatches an ErrorResult.
     */
    public final void skipCurrent() {

        boolean valid = isPoiTrack(getCurrentTrack());
        if (valid ? !((PoiTrack) getCurrentTrack()).getPois().isEmpty() : false) {
            PoiTrack track = ((PoiTrack) getCurrentTrack());
            stopIfPlaying();
            PoiItem poi = track.poi;

            PoiTrack newTrack = new PoiTrack(poi, 0);
            PlaybackRequest request = new PlaybackRequest(AudioPlayer.InstanceHolder.INSTANCE, newTrack);
            AudioFocusManager focusManager = AudioFocusManager.instance;
            synchronized (focusManager) {
                focusManager.scheduler.setNext(request);
            }
            RouteController.getInstance().dispatchEvent(new ErrorResult());
        }
    }


    /**
     * Acts only when the current POI track's queue is not empty. It stops playback, clears the
     * scheduler's next request under the AudioFocusManager lock and dispatches a CancelledResult.
     */
    public final void clearQueue() {

        if (isPoiTrack(getCurrentTrack()) ? !((PoiTrack) getCurrentTrack()).queue.isEmpty() : false) {
            PoiTrack track = ((PoiTrack) getCurrentTrack());
            stopIfPlaying();
            PoiItem poi = track.poi;
            ArrayList<Object> empty = new ArrayList<>();
            empty.add(poi.getBody());

            AudioFocusManager focusManager = AudioFocusManager.instance;
            synchronized (focusManager) {
                focusManager.scheduler.setNext(null);
            }
            RouteController.getInstance().dispatchEvent(new CancelledResult());
        }
    }
}
