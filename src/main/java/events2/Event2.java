package events2;

/**
 * Marker event with no payload; the type alone signals a short vibration.
 */
public final class Event2 implements Event3 {
}
