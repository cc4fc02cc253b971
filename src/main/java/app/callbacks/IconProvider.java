/*
 * Supplies a Drawable icon through its single getIcon method.
 */
package app.callbacks;

import android.graphics.drawable.Drawable;

public interface IconProvider {
    Drawable getIcon();
}
