/*
 * Holds two drawables that are passed around together; neither field is checked or copied.
 */
package app.poi;

import android.graphics.drawable.Drawable;

public final class ImagePair {
    public Drawable firstDrawable;
    public Drawable secondDrawable;

    public ImagePair(Drawable firstDrawable, Drawable secondDrawable) {
        this.firstDrawable = firstDrawable;
        this.secondDrawable = secondDrawable;
    }
}
