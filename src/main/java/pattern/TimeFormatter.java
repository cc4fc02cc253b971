package pattern;

/**
 * Formats a time in milliseconds.
 */
public interface TimeFormatter {
    String format(long millis);
}
