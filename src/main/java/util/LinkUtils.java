package util;

import java.net.URI;

/**
 * Checks links of service nodes.
 */
public final class LinkUtils {

    /**
     * The trimmed link, which must be a well-formed URI; a malformed one throws
     * IllegalArgumentException.
     */
    public static String resolve(String link) {
        return URI.create(link.trim()).toString();
    }
}
