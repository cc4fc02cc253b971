package lifecycle;

/**
 * Told when the source it is attached to starts.
 */
public interface LifecycleListener {
    void onStart();
}
