/*
 * Carries a ConnectionState, either CONNECTED or NOT_CONNECTED, as an Event3.
 */
package events2;

public final class ConnectionResult implements Event3 {
    public ConnectionState state;

    public ConnectionResult(ConnectionState state2) {
        this.state = state2;
    }

    public enum ConnectionState {
        CONNECTED, NOT_CONNECTED
    }
}
