package disposables;

/**
 * Handle given to an observer when it subscribes; disposing it stops further deliveries.
 */
public interface RxDisposable {
    void dispose();

    boolean isDisposed();
}
