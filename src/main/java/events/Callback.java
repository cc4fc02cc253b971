package events;

import events2.Event3;

/**
 * Route controller listener of the player handlers: each handler receives the event as a
 * RouteEvent and casts it to the class it was registered for.
 */
public interface Callback extends events2.Callback {
    void onEvent(RouteEvent event);

    @Override
    default void onEvent(Event3 event) {
        onEvent((RouteEvent) event);
    }
}
