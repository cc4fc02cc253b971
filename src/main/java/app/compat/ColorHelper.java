package app.compat;

import android.content.Context;

import androidx.core.content.ContextCompat;

/**
 * Colour lookup that works on every API level.
 */
public final class ColorHelper {

    public static int getColor(Context context, int colorId) {
        return ContextCompat.getColor(context, colorId);
    }
}
