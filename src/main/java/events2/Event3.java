package events2;

import events.RouteEvent;

/**
 * An event dispatched by RouteController to the listeners registered for its class.
 */
public interface Event3 extends RouteEvent {
}
