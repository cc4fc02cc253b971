/*
 * Receives one event of the Event3 subtype T through onEvent.
 */
package events2;

public interface Callback<T extends Event3> {
    void onEvent(T event);
}
