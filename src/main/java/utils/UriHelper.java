package utils;

import android.net.Uri;

/**
 * Parses a link into a Uri.
 */
public final class UriHelper {

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }
}
