package lifecycle;

/**
 * Tells listeners about its start and stop.
 */
public interface LifecycleSource {
    void start(LifecycleListener listener);

    void stop(LifecycleListener listener);
}
