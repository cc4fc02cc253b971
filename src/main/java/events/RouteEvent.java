package events;

/**
 * Any event of the route controller, as seen by the player handlers.
 */
public interface RouteEvent {
}
