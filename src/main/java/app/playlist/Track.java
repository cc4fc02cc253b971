package app.playlist;

/**
 * What an audio item plays.
 */
public interface Track {
}
