package conditions;

/**
 * A test that elements of a collection are filtered with.
 */
public interface Condition {
}
