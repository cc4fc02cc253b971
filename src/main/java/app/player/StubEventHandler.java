/*
 * Accepts ValueResult events and does nothing with them; any other event type makes the cast
 * throw.
 */
package app.player;

import events.Callback;
import events.RouteEvent;
import events2.ValueResult;

/**
 * Handler that ignores {@link ValueResult} events.
 */
public final class StubEventHandler implements Callback {

    @Override
    public final void onEvent(RouteEvent event) {
        ValueResult event2 = (ValueResult) event;
       
    }


}
