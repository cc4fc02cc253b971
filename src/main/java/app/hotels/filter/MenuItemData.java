/*
 * Plain data holder for one menu entry's title, icon, size, order, gravity, padding and text
 * color.
 */
package app.hotels.filter;

import android.graphics.drawable.Drawable;

public final class MenuItemData {
    public String title;
    public Drawable icon;
    public int width;
    public int height;
    public int order;
    public int gravity;
    public int padding;
    public int textColor;
}
