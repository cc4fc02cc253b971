/*
 * Accepts LoadedResult events and does nothing with them; any other event type makes the cast
 * throw.
 */
package app.player;

import events.Callback;
import events2.LoadedResult;
import events.RouteEvent;

/**
 * Handler that ignores {@link LoadedResult} events.
 */
public final class UnusedEventHandler implements Callback {

    @Override
    public final void onEvent(RouteEvent event) {
        LoadedResult event2 = (LoadedResult) event;
    }

}
