package app.audio;

/**
 * What a BasePlayer passes to its listeners along with its new state.
 */
public interface PlaybackEvent {
}
