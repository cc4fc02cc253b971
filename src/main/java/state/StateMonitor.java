package state;

/**
 * Switches components on and off.
 */
public final class StateMonitor {

    /**
     * A component that can be switched on.
     */
    public interface Listener {
        void setEnabled(boolean enabled);
    }
}
