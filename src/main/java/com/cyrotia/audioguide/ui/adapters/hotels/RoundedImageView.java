/*
 * Image view that draws its bitmap through BitmapRounder instead of the normal image drawing.
 * Country flags are drawn at a fixed density-scaled diameter at the top-left corner; other images
 * are rounded, with or without a shadow, at 95% of the canvas width and centred. Behaviour flags
 * come from app-namespace XML attributes in the constructor or from the later setters, and
 * onMeasure reuses the width spec for the height. If rounding throws or yields null, the original
 * bitmap is drawn instead.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.adapter.BitmapRounder;

/**
 * Lint is silenced because onDraw creates a new rounded bitmap on every draw.
 */
@SuppressLint("DrawAllocation")
public class RoundedImageView extends AppCompatImageView {

    public boolean edgeCut;
    public boolean usePadding;
    public boolean dropShadow;
    public boolean countryFlag;
    public int flagDiameter;

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.edgeCut = true;
        this.usePadding = false;
        this.dropShadow = false;
        this.countryFlag = false;
        this.flagDiameter = 0;
        // XML values override the defaults set just above; attrs is read without a null check, so
        // a null attribute set throws here.
        this.edgeCut = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "edge_cut", true);
        this.usePadding = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "usePadding", false);
        this.dropShadow = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "dropShadow", false);
        this.countryFlag = attrs.getAttributeBooleanValue("http://schemas.android.com/apk/res-auto", "countryFlag", false);
        this.flagDiameter = attrs.getAttributeIntValue("http://schemas.android.com/apk/res-auto", "flagDiameter", 0);
    }

    public void setEdgeCut(boolean edgeCut) {
        this.edgeCut = edgeCut;
    }

    public void setDropShadow(boolean dropShadow) {
        this.dropShadow = dropShadow;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        int newWidth;
        Drawable drawable = getDrawable();
        // Nothing is drawn at all, not even the default image, when there is no drawable, the view
        // has no size yet, or the drawable is not a BitmapDrawable.
        if (drawable != null && getWidth() != 0 && getHeight() != 0) {
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (canvas != null && bitmap != null) {
                    // Example: a 200 px canvas gives 190 px, leaving a 5 px margin on each side
                    // once centred.
                    int canvasWidth = (int) (((float) canvas.getWidth()) * 0.95f);
                    // Flags use a fixed diameter given in dp
                    if (this.countryFlag) {
                        // Example: flagDiameter 24 on a density-2.0 screen gives 48 px.
                        newWidth = (int) (((float) this.flagDiameter) * getResources().getDisplayMetrics().density);
                    } else {
                        newWidth = canvasWidth;
                    }
                    Bitmap roundedBmp = null;
                    try {
                        if (this.countryFlag) {
                            roundedBmp = BitmapRounder.roundFlag(bitmap, newWidth);
                        } else if (this.dropShadow) {
                            roundedBmp = BitmapRounder.roundWithShadow(bitmap, newWidth, this.edgeCut, this.usePadding);
                        } else {
                            roundedBmp = BitmapRounder.round(bitmap, newWidth, this.edgeCut, this.usePadding);
                        }
                    } catch (Throwable th) {
                    }
                    if (roundedBmp != null) {
                        if (this.countryFlag) {
                            canvas.drawBitmap(roundedBmp, 0.0f, 0.0f, null);
                        } else {
                            // Offsets centre a square of side newWidth; with a 200x200 canvas and
                            // newWidth 190 both offsets are 5.
                            canvas.drawBitmap(roundedBmp, (float) ((canvas.getWidth() / 2) - (newWidth / 2)), (float) ((canvas.getHeight() / 2) - (newWidth / 2)), null);
                        }
                        // The rounded bitmap is rebuilt on every draw, so it is recycled right
                        // after use.
                        roundedBmp.recycle();
                        return;
                    }
                    // Rounding failed: draw the original bitmap centered
                    canvas.drawBitmap(bitmap, (float) ((canvas.getWidth() / 2) - (newWidth / 2)), (float) ((canvas.getHeight() / 2) - (newWidth / 2)), null);
                }
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The view is always square, sized by its width
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }
}
