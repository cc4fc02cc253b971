package shield;

/**
 * An object whose failures are caught and reported instead of crashing the app.
 */
public interface Shieldable {
}
