package app.audio;

import app.playlist.ActivePlayback;
import app.playlist.Track;
import app.tts.Player;

/**
 * A track on a player, queued in AudioFocusManager. While another item interrupts it, its
 * progress is kept here so it can be resumed.
 */
public class AudioItem implements ActivePlayback {
    public final Player player;
    public final Track track;
    /** position in ms saved by updateProgress */
    public int position;
    /** whether the player was playing when the progress was saved */
    public boolean wasPlaying;

    public AudioItem(Player player, Track track) {
        this.player = player;
        this.track = track;
    }

    @Override
    public Track getTrack() {
        return track;
    }

    /**
     * Called when the item leaves the queue, before it asks for focus: it starts from the
     * beginning.
     */
    public void prepare() {
        position = 0;
        wasPlaying = false;
    }

    /**
     * Called once focus is granted.
     */
    public void start() {
        player.play();
    }

    public void play() {
        player.play();
    }

    /**
     * Continues an interrupted item; one that was paused by the user stays paused.
     */
    public void resume() {
        if (wasPlaying || !player.isPaused()) {
            player.play();
        }
    }

    public void updateProgress(int position, boolean playing) {
        this.position = position;
        this.wasPlaying = playing;
    }
}
