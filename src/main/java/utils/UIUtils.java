package utils;

import java.util.Locale;

/**
 * Texts shown in the route panels.
 */
public final class UIUtils {

    /**
     * Metres below 1000 as "850 m", longer distances in kilometres with one decimal, "1.2 km".
     */
    public static String formatDistance(int meters) {
        if (meters < 1000) {
            return meters + " m";
        }
        return String.format(Locale.getDefault(), "%.1f km", meters / 1000f);
    }
}
