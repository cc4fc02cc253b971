package util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Resource lookups through ResourcesCompat, which reuses a thread-local TypedValue.
 */
public final class ThreadLocalHolder {

    public static int resolveColor(Resources resources, int colorId) {
        return ResourcesCompat.getColor(resources, colorId, null);
    }

    /**
     * The selector drawn over a clickable card: clear at rest, highlighted while pressed.
     */
    public static Drawable getForegroundDrawable(Resources resources) {
        return ResourcesCompat.getDrawable(resources, android.R.drawable.list_selector_background, null);
    }
}
