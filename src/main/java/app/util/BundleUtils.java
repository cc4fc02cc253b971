package app.util;

import android.os.Bundle;

/**
 * Bundle helpers for share payloads.
 */
public final class BundleUtils {

    /**
     * Puts the value unless it is null or empty.
     */
    public static void putString(Bundle bundle, String key, String value) {
        if (value != null && !value.isEmpty()) {
            bundle.putString(key, value);
        }
    }
}
