package app.playlist;

import app.audio.AudioItem;
import app.tts.Player;

/**
 * A track to play on a player, handed to AudioFocusManager's scheduler.
 */
public final class PlaybackRequest extends AudioItem {
    public PlaybackRequest(Player player, Track track) {
        super(player, track);
    }
}
