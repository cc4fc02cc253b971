package utils;

/**
 * Joins three texts, e.g. a list, an item and its separator.
 */
public final class Strings {

    public static String concat(String first, String second, String third) {
        return first + second + third;
    }
}
