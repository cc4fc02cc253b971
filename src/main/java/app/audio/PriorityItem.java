package app.audio;

import app.playlist.Track;
import app.tts.Player;

/**
 * An item that interrupts a playing BasePlayerItem, such as a route announcement.
 */
public class PriorityItem extends AudioItem {
    public PriorityItem(Player player, Track track) {
        super(player, track);
    }

    public enum RouteMode {
        DEFAULT, OFF_ROUTE, ON_ROUTE
    }
}
