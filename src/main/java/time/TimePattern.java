package time;

/**
 * A date pattern in SimpleDateFormat syntax, e.g. "HH:mm:ss.SSS".
 */
public final class TimePattern {
    public final String pattern;

    public TimePattern(String pattern) {
        this.pattern = pattern;
    }
}
