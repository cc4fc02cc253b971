package components;

import events2.Event3;

/**
 * A component whose state changes are dispatched as route controller events.
 */
public interface Component extends Event3 {
}
