/*
 * Pinch-zoomable image view like TouchImageView that also turns the image a quarter turn when its
 * shape opposes the screen: tall images on a landscape screen, wide images on a portrait screen.
 * Every onMeasure calls fitImage, which at zoom 1 scales, centres and possibly rotates the
 * drawable and records the fitted content size. Inside HotelInfoInformationActivity it also caches
 * the drawable size in panX and panY and reports the chosen layout through updatePageButtons. The
 * scale listener and resetZoom change the shared matrix and currentZoom, and clampToBounds then
 * keeps the translation in range, with an extra shift for rotated layouts.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import android.app.Activity;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.cyrotia.audioguide.ui.activities.hotels.HotelInfoInformationActivity;

import app.ui.adapter.TouchImageView2GestureListener;
import app.ui.adapter.TouchImageView2TouchListener;

public class TouchImageView2 extends AppCompatImageView {
    public float currentZoom;
    /**
     * Screen orientation captured once at construction; in Configuration terms 1 is portrait and 2
     * is landscape.
     */
    public int orientation;
    /**
     * Requested orientation of the hosting activity; the constructor casts the context to
     * Activity, so any other context throws ClassCastException.
     */
    public int requestedOrientation;
    public PointF lastPoint;
    /**
     * Drawable height divided by width, set by fitImage and reused by clampToBounds to pick the
     * same rotated case.
     */
    public float aspectRatio;
    public float maxZoom;
    public Matrix matrix;
    public float[] matrixValues;
    public float minZoom;
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;
    public PointF startPoint;
    public int touchMode;
    public int viewWidth;
    public int viewHeight;
    public float contentWidth;
    public float contentHeight;
    public Context context;
    /**
     * When true, fitImage and clampToBounds always take the unrotated path.
     */
    public boolean noRotation;

    public final class TouchImageView2ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            touchMode = 2;
            return true;
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = TouchImageView2.this.currentZoom;
            TouchImageView2.this.currentZoom = TouchImageView2.this.currentZoom * mScaleFactor;
            if (TouchImageView2.this.currentZoom > TouchImageView2.this.maxZoom) {
                TouchImageView2.this.currentZoom = TouchImageView2.this.maxZoom;
                // Recompute the factor so the matrix scale matches the clamped zoom: 1.5 times 2.5
                // is 3.75, capped at 3.0, so the factor becomes 3.0 / 1.5 = 2.0.
                mScaleFactor = TouchImageView2.this.maxZoom / origScale;
            } else if (TouchImageView2.this.currentZoom < TouchImageView2.this.minZoom) {
                TouchImageView2.this.currentZoom = TouchImageView2.this.minZoom;
                mScaleFactor = TouchImageView2.this.minZoom / origScale;
            }
            // Scale around the view center while the content does not fill the view
            if (TouchImageView2.this.contentWidth * TouchImageView2.this.currentZoom <= ((float) TouchImageView2.this.viewWidth) || TouchImageView2.this.contentHeight * TouchImageView2.this.currentZoom <= ((float) TouchImageView2.this.viewHeight)) {
                TouchImageView2.this.matrix.postScale(mScaleFactor, mScaleFactor, (float) (TouchImageView2.this.viewWidth / 2), (float) (TouchImageView2.this.viewHeight / 2));
            } else {
                TouchImageView2.this.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            TouchImageView2.this.clampToBounds();
            return true;
        }
    }

    public TouchImageView2(Context context, AttributeSet attr) {
        super(context, attr);
        this.touchMode = 0;
        this.startPoint = new PointF();
        this.lastPoint = new PointF();
        this.minZoom = 1.0f;
        this.maxZoom = 3.0f;
        this.currentZoom = 1.0f;
        this.noRotation = false;
        super.setClickable(true);
        this.context = context;
        this.scaleDetector = new ScaleGestureDetector(context, new TouchImageView2ScaleListener());
        this.gestureDetector = new GestureDetector(context, new TouchImageView2GestureListener(this));
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        setImageMatrix(this.matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new TouchImageView2TouchListener(this));
        this.orientation = getResources().getConfiguration().orientation;
        this.requestedOrientation = ((Activity) context).getRequestedOrientation();
    }

    /**
     * Called on every measure with no check of the previous size; the fit itself only happens at
     * zoom 1 and for a drawable with non-zero intrinsic size.
     */
    public final void fitImage(int widthMeasureSpec, int heightMeasureSpec) {
        this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        if (this.viewWidth != 0 && this.viewHeight != 0) {
            if (this.currentZoom == 1.0f) {
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }
                int bmWidth;
                // Despite the names, bmHeight holds the drawable's intrinsic width and bmHeight2
                // its intrinsic height; bmWidth is then used for the activity's panX.
                int bmHeight = drawable.getIntrinsicWidth();
                int bmHeight2 = drawable.getIntrinsicHeight();
                // Skip re-fitting when the activity already laid out an image of the same size
                if (this.context != null && (this.context instanceof HotelInfoInformationActivity)) {
                    bmWidth = ((HotelInfoInformationActivity) this.context).panX;
                    int panY = ((HotelInfoInformationActivity) this.context).panY;
                    // The early return also skips clampToBounds; otherwise the new size is stored
                    // before fitting, so the next measure with the same drawable returns here.
                    if (bmWidth > 0 && panY > 0 && bmWidth == bmHeight && panY == bmHeight2) {
                        return;
                    }
                    ((HotelInfoInformationActivity) this.context).panX = bmHeight;
                    ((HotelInfoInformationActivity) this.context).panY = bmHeight2;
                }
                // Example: a 600x1000 drawable gives 1000 / 600 ≈ 1.67, above 1.2, so a landscape
                // screen rotates it; a 1000x600 drawable gives 0.6, below 0.8, so a portrait
                // screen rotates it.
                this.aspectRatio = ((float) bmHeight2) / ((float) bmHeight);
                float scale;
                float freeHeight;
                float freeWidth;
                // Tall image on a landscape screen: rotate it to fit
                if (this.orientation == 2 && this.aspectRatio > 1.2f && !this.noRotation) {
                    if (this.context != null && (this.context instanceof HotelInfoInformationActivity)) {
                        ((HotelInfoInformationActivity) this.context).updatePageButtons(3);
                    }
                    // Width and height are swapped because the image is turned: for a 1600x900
                    // view and a 600x1000 image, min(1600 / 1000, 900 / 600) = 1.5, so the turned
                    // image spans 1500x900.
                    scale = Math.min(((float) this.viewWidth) / ((float) bmHeight2), ((float) this.viewHeight) / ((float) bmHeight));
                    this.matrix.setScale(scale, scale);
                    freeHeight = ((float) this.viewHeight) - (((float) bmHeight2) * scale);
                    freeWidth = ((float) this.viewWidth) - (((float) bmHeight) * scale);
                    this.matrix.postTranslate(freeWidth / 2.0f, freeHeight / 2.0f);
                    // Value 8 is SCREEN_ORIENTATION_REVERSE_LANDSCAPE, which turns the image 90
                    // degrees instead of 270, both around the view centre.
                    if (this.requestedOrientation == 8) {
                        this.matrix.postRotate(90.0f, (float) (this.viewWidth / 2), (float) (this.viewHeight / 2));
                    } else {
                        this.matrix.postRotate(270.0f, (float) (this.viewWidth / 2), (float) (this.viewHeight / 2));
                    }
                    // Content size is stored in view axes after the turn: in the example 1000 *
                    // 1.5 = 1500 wide and the full 900 high.
                    this.contentWidth = ((float) bmHeight2) * scale;
                    this.contentHeight = (float) this.viewHeight;
                // Wide image on a portrait screen: rotate it to fit
                } else if (this.orientation == 1 && this.aspectRatio < 0.8f && !this.noRotation) {
                    if (this.context != null && (this.context instanceof HotelInfoInformationActivity)) {
                        ((HotelInfoInformationActivity) this.context).updatePageButtons(2);
                    }
                    scale = Math.min(((float) this.viewWidth) / ((float) bmHeight2), ((float) this.viewHeight) / ((float) bmHeight));
                    this.matrix.setScale(scale, scale);
                    freeHeight = ((float) this.viewHeight) - (((float) bmHeight2) * scale);
                    freeWidth = ((float) this.viewWidth) - (((float) bmHeight) * scale);
                    this.matrix.postTranslate(freeWidth / 2.0f, freeHeight / 2.0f);
                    // Value 9 is SCREEN_ORIENTATION_REVERSE_PORTRAIT, which picks 270 degrees
                    // instead of 90.
                    if (this.requestedOrientation == 9) {
                        this.matrix.postRotate(270.0f, (float) (this.viewWidth / 2), (float) (this.viewHeight / 2));
                    } else {
                        this.matrix.postRotate(90.0f, (float) (this.viewWidth / 2), (float) (this.viewHeight / 2));
                    }
                    // The turned image is recorded as filling the view width, with its height
                    // equal to the scaled intrinsic width.
                    this.contentWidth = (float) this.viewWidth;
                    this.contentHeight = ((float) bmHeight) * scale;
                } else {
                    if (this.context != null && (this.context instanceof HotelInfoInformationActivity)) {
                        ((HotelInfoInformationActivity) this.context).updatePageButtons(1);
                    }
                    // Unrotated fit, as in TouchImageView: the smaller ratio keeps the whole image
                    // visible and the free space is split evenly on both sides.
                    scale = Math.min(((float) this.viewWidth) / ((float) bmHeight), ((float) this.viewHeight) / ((float) bmHeight2));
                    this.matrix.setScale(scale, scale);
                    freeHeight = ((float) this.viewHeight) - (((float) bmHeight2) * scale);
                    freeWidth = ((float) this.viewWidth) - (((float) bmHeight) * scale);
                    freeHeight /= 2.0f;
                    freeWidth /= 2.0f;
                    this.matrix.postTranslate(freeWidth, freeHeight);
                    this.contentWidth = ((float) this.viewWidth) - (2.0f * freeWidth);
                    this.contentHeight = ((float) this.viewHeight) - (2.0f * freeHeight);
                }
                // Applied only after a fresh fit; clampToBounds below runs whether or not a fit
                // happened, as long as the view has a size.
                setImageMatrix(this.matrix);
            }
            clampToBounds();
        }
    }

    public void setMaxZoom(float mz) {
        this.maxZoom = mz;
    }

    public void setNoRotation(boolean noRotation) {
        this.noRotation = noRotation;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        fitImage(widthMeasureSpec, heightMeasureSpec);
    }

    public final void clampToBounds() {
        this.matrix.getValues(this.matrixValues);
        // Indices 2 and 5 of the matrix values are the x and y translations.
        float addW = computeFixDelta(this.matrixValues[2], this.viewWidth, this.contentWidth * this.currentZoom);
        float addH = computeFixDelta(this.matrixValues[5], this.viewHeight, this.contentHeight * this.currentZoom);
        // Rotated images need an extra shift because rotation moves the origin
        if (this.orientation == 2 && this.aspectRatio > 1.2f && !this.noRotation) {
            // These conditions mirror fitImage's rotated cases. Example: contentHeight 900 at zoom
            // 1 adds 900; at zoom 2 it adds 900 + (1800 - 900) / 2 = 1350.
            addH = addH + this.contentHeight + (((this.contentHeight * this.currentZoom) - this.contentHeight) / 2.0f);
        } else if (this.orientation == 1 && this.aspectRatio < 0.8f && !this.noRotation) {
            // Same shift on the x axis for a wide image turned on a portrait screen.
            addW = addW + this.contentWidth + (((this.contentWidth * this.currentZoom) - this.contentWidth) / 2.0f);
        }
        if (addW != 0.0f || addH != 0.0f) {
            this.matrix.postTranslate(addW, addH);
        }
    }

    // Returns the translation that brings the content offset back into the allowed range
    public final float computeFixDelta(float offset, float viewDim, float contentDim) {
        // The allowed offset range is viewDim - contentDim to 0 for content larger than the view,
        // and 0 to viewDim - contentDim otherwise; the result moves the offset to the nearer end,
        // or is 0 inside the range.
        float min = viewDim - contentDim;
        float max = 0.0f;
        if (contentDim <= viewDim) {
            max = min;
            min = 0.0f;
        }
        if (offset < min) {
            return (-offset) + min;
        }
        if (offset > max) {
            return (-offset) + max;
        }
        return 0.0f;
    }

    // Zooms far out so the zoom is clamped back to the minimum
    public final void resetZoom() {
        // Example: zoom 2.5 times 0.01 is 0.025, below minZoom 1.0, so zoom becomes 1.0 and the
        // applied factor is 1.0 / 2.5 = 0.4.
        float mScaleFactor = 0.01f;
        float origScale = this.currentZoom;
        this.currentZoom *= mScaleFactor;
        if (this.currentZoom > this.maxZoom) {
            this.currentZoom = this.maxZoom;
            mScaleFactor = this.maxZoom / origScale;
        } else if (this.currentZoom < this.minZoom) {
            this.currentZoom = this.minZoom;
            mScaleFactor = this.minZoom / origScale;
        }
        this.matrix.postScale(mScaleFactor, mScaleFactor, (float) (this.viewWidth / 2), (float) (this.viewHeight / 2));
        clampToBounds();
        // The matrix is handed to the view again and a redraw is requested; with zoom back at 1,
        // the next measure can re-fit the image.
        setImageMatrix(this.matrix);
        invalidate();
    }
}
