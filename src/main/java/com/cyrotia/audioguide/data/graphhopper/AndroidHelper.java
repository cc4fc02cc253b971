package com.cyrotia.audioguide.data.graphhopper;

/**
 * Small helpers for the map download screens.
 */
public final class AndroidHelper {
    private AndroidHelper() {
    }

    /** The last path segment of a URL, or the whole string when it has no slash. */
    public static String getFileName(String url) {
        int index = url.lastIndexOf('/');
        if (index >= 0) {
            return url.substring(index + 1);
        }
        return url;
    }
}
