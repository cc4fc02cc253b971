package app.playlist;

/**
 * A playback in progress, asked for the track it plays.
 */
public interface ActivePlayback {
    Track getTrack();
}
