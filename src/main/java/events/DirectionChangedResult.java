package events;

import events2.Event3;

/**
 * Marker event with no payload; the type alone signals a change of walking direction.
 */
public final class DirectionChangedResult implements Event3 {
}
