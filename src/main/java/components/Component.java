package components;

/**
 * A part of the app that takes part in start-up checks.
 */
public interface Component {
}
