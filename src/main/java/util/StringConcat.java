package util;

/**
 * Joins a text with a suffix or a number.
 */
public final class StringConcat {

    public static String concat(String text, String suffix) {
        return text + suffix;
    }

    public static String concat(String text, long number) {
        return text + number;
    }

    public static String addSuffix(String text, String suffix) {
        return text + suffix;
    }

    public static String concatNumber(String text, long number) {
        return text + number;
    }

    /**
     * The text followed by the given time stamp, e.g. "" and 123456 give "123456".
     */
    public static String withTimestamp(String text, long timestamp) {
        return text + timestamp;
    }
}
