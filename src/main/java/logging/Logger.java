package logging;

/**
 * Short logging facade used by a few screens; it writes through Logger2.
 */
public final class Logger {

    public static void error(String tag, String message, Throwable error) {
        Logger2.error(tag, message, error);
    }

    public static void warn(String tag, String message) {
        Logger2.warn(tag, message);
    }
}
