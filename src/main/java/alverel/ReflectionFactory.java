package alverel;

/**
 * Basic reflection support, used when no fuller implementation is on the class path.
 */
public class ReflectionFactory {
}
