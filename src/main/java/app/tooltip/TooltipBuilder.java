package app.tooltip;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;

/**
 * Settings of one help tooltip: the view it points at, its title and text, the offset from the
 * anchor in pixels and how it looks and closes. Colours are colour resource ids (R.color.x).
 */
public final class TooltipBuilder {
    public View anchor;
    public String title;
    public String text;
    public int offsetX;
    public int offsetY;

    public int backgroundColor;
    public int borderColor;
    public int titleColor;
    public int textColor;
    public int subtextColor;
    public int iconColor;
    public int buttonTextColor;

    public int titleSize;
    public int textSize;
    public Typeface typeface;

    /** Gravity.TOP/BOTTOM/START/END side of the anchor. */
    public int gravity = Gravity.BOTTOM;
    public int position = -1;

    public boolean showArrow = true;
    public boolean arrowVisible = true;
    public boolean roundedCorners;
    public boolean shadow;
    public boolean animated;
    public boolean showOverlay;
    public boolean fullWidth;
    public boolean cancelable = true;

    /** A tap on the tooltip closes it (and the caller moves on). */
    public boolean dismissOnTouch = true;
    public boolean dismissOnTap = true;
    public boolean cancelOnTouchInside = true;
    /** A tap outside closes it as a user dismissal. */
    public boolean cancelOnTouchOutside = true;
    public boolean outsideTouchable = true;

    public static TooltipBuilder create(View anchor, String title, String text, int offsetX, int offsetY) {
        TooltipBuilder builder = new TooltipBuilder();
        builder.anchor = anchor;
        builder.title = title;
        builder.text = text;
        builder.offsetX = offsetX;
        builder.offsetY = offsetY;
        return builder;
    }

    /** Sizes in sp and the typeface used when the caller sets none. */
    public TooltipBuilder applyDefaults() {
        if (titleSize <= 0) {
            titleSize = 16;
        }
        if (textSize <= 0) {
            textSize = 14;
        }
        if (typeface == null) {
            typeface = Typeface.DEFAULT;
        }
        return this;
    }

    public TooltipBuilder setTitleSize(int sp) {
        this.titleSize = sp;
        return this;
    }

    public TooltipBuilder setTextSize(int sp) {
        this.textSize = sp;
        return this;
    }

    public TooltipBuilder setTypeface(Typeface typeface) {
        this.typeface = typeface;
        return this;
    }

    /** The side of the anchor: position when set, else gravity. */
    public int side() {
        return position >= 0 ? position : gravity;
    }
}
