package listener;

/**
 * A listener kept in an event's listener set.
 */
public interface EventListener {
}
