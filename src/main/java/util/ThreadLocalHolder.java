package util;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

import com.cyrotia.audioguide.london.R;

/**
 * Resource lookups through ResourcesCompat, which reuses a thread-local TypedValue.
 */
public final class ThreadLocalHolder {

    public static int resolveColor(Resources resources, int colorId) {
        return ResourcesCompat.getColor(resources, colorId, null);
    }

    /**
     * The ripple drawn over a clickable card.
     */
    public static Drawable getForegroundDrawable(Resources resources) {
        return ResourcesCompat.getDrawable(resources, R.drawable.ripple_effect, null);
    }
}
