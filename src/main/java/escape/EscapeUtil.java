package escape;

/**
 * Escapes one character of a pattern into a buffer.
 */
public interface EscapeUtil {
    void escapeChar(String escapeChars, StringBuffer buffer, char next, int position);
}
