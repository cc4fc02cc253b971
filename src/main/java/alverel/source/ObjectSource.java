package alverel.source;

/**
 * Marks read-only collection views that must not be cast to mutable collections.
 */
public interface ObjectSource {
}
