package app.audio;

import app.playlist.Track;
import app.tts.Player;

/**
 * An item that replaces the interrupted one outright instead of pausing it (see
 * AudioFocusManager).
 */
public class BasePlayerItem extends AudioItem {
    public BasePlayerItem(Player player, Track track) {
        super(player, track);
    }
}
