/*
 * Accepts IdleResult events and does nothing with them; any other event type makes the cast throw.
 */
package app.player;

import events.Callback;
import events2.IdleResult;
import events.RouteEvent;

/**
 * Handler that ignores {@link IdleResult} events.
 */
public final class IgnoredEventHandler implements Callback {

    @Override
    public final void onEvent(RouteEvent event) {
        IdleResult event2 = (IdleResult) event;
    }


}
