package alverel.reflect;

/**
 * Reflected view of a class.
 */
public interface KClass<T> {
}
