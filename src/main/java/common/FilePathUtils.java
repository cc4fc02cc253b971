package common;

/**
 * Joins two values with a separator.
 */
public final class FilePathUtils {

    public static String join(String first, String separator, String second) {
        return first + separator + second;
    }
}
