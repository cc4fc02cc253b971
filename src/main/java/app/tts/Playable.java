package app.tts;

/**
 * Something that plays a sound when asked, such as the notification sound.
 */
public interface Playable {
    void play();
}
