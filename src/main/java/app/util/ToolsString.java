package app.util;

import android.net.Uri;

/**
 * Parses a link into a Uri.
 */
public final class ToolsString {

    public static Uri toUri(String url) {
        return Uri.parse(url);
    }
}
