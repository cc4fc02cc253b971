package util;

/**
 * Finishes a path begun in a StringBuilder: the builder's text, the separator, then the name.
 */
public final class PathUtils {

    public static String join(StringBuilder base, String separator, String name) {
        return base.append(separator).append(name).toString();
    }

    public static String joinPath(StringBuilder base, String separator, String name) {
        return join(base, separator, name);
    }

    public static String concat(StringBuilder base, String separator, String name) {
        return join(base, separator, name);
    }
}
