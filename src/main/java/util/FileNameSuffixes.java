package util;

import org.apache.http.client.HttpClient;

import metrics.LoggerFactory2;

/**
 * Builds file names, paths and metric names from their parts.
 */
public final class FileNameSuffixes {

    /**
     * Directory path (with its trailing separator), base name and extension: "/data/" + "chatdb"
     * + ".sqlite".
     */
    public static String buildFullName(String path, String name, String extension) {
        return path + name + extension;
    }

    public static String buildFilePath(String folder, String separator, String fileName) {
        return folder + separator + fileName;
    }

    /**
     * Appends the character unless the text already ends with it.
     */
    public static String ensureTrailing(String text, char trailing) {
        if (!text.isEmpty() && text.charAt(text.length() - 1) == trailing) {
            return text;
        }
        return text + trailing;
    }

    /**
     * Name of the failure counter of an HTTP client: the HttpClient class name, the feed name and
     * the simple class name of the exception.
     */
    public static String errorName(String name, Exception exception) {
        return LoggerFactory2.metricKey(HttpClient.class.getName(), name, exception.getClass().getSimpleName());
    }

    /**
     * Base path, suffix and extension: "img/a" + "-thumb" + ".jpg".
     */
    public static String concat(String base, String suffix, String extension) {
        return base + suffix + extension;
    }

    public static String join(String first, String separator, String last) {
        return first + separator + last;
    }
}
