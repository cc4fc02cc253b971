package core;

/**
 * The logging context a layout belongs to.
 */
public interface LoggingContext {
}
