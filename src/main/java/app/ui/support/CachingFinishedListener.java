package app.ui.support;

/**
 * Marks a listener that the map screen keeps while its caches are being filled.
 */
public interface CachingFinishedListener {
}
