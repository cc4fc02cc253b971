package app.server;

import org.eclipse.jetty.server.HttpChannelState;
import org.eclipse.jetty.server.handler.HandlerWrapper;

/**
 * Registered as a Jetty handler wrapper; constructing it fails unless the channel state enum has
 * one of the two names below.
 */
public final class ChannelStateCompat extends HandlerWrapper {
    public ChannelStateCompat() {
        // The channel state enum must offer either HANDLING or DISPATCHED
        try {
            HttpChannelState.State.valueOf("HANDLING");
        } catch (IllegalArgumentException ex) {
            // Reached only when HANDLING is absent; if DISPATCHED is missing too, the exception
            // escapes the constructor.
            HttpChannelState.State.valueOf("DISPATCHED");
        }
    }
}
