/*
 * Pinch-zoomable image view that keeps its own transformation matrix. onMeasure fits the drawable
 * centred in the view at zoom 1 and records the fitted content size, the nested scale listener
 * multiplies the matrix while holding currentZoom between minZoom and maxZoom, and clampToBounds
 * shifts the translation so the zoomed content stays in range. The matrix, zoom and content fields
 * are shared by these steps, so contentWidth and contentHeight must come from a fit before
 * clamping gives a meaningful range.
 */
package com.cyrotia.audioguide.ui.adapters.hotels;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import app.ui.adapter.TouchImageViewTouchListener;

public class TouchImageView extends AppCompatImageView {
    public float currentZoom;
    public PointF lastPoint;
    public int lastHeight;
    public float maxZoom;
    public Matrix matrix;
    public float[] matrixValues;
    public float minZoom;
    public ScaleGestureDetector scaleDetector;
    public PointF startPoint;
    /**
     * Set to 2 when a pinch starts; other values are left to the touch listener.
     */
    public int touchMode;
    public int viewHeight;
    public int viewWidth;
    public float contentWidth;
    public float contentHeight;

    public final class TouchImageViewScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public final boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            touchMode = 2;
            return true;
        }

        @Override
        public final boolean onScale(ScaleGestureDetector detector) {
            float mScaleFactor = detector.getScaleFactor();
            float origScale = TouchImageView.this.currentZoom;
            TouchImageView.this.currentZoom = TouchImageView.this.currentZoom * mScaleFactor;
            if (TouchImageView.this.currentZoom > TouchImageView.this.maxZoom) {
                TouchImageView.this.currentZoom = TouchImageView.this.maxZoom;
                // Recompute the factor so the matrix scale stays equal to currentZoom: at zoom 2.5
                // a factor of 1.6 would give 4.0, so zoom becomes 3.0 and the factor 3.0 / 2.5 =
                // 1.2.
                mScaleFactor = TouchImageView.this.maxZoom / origScale;
            } else if (TouchImageView.this.currentZoom < TouchImageView.this.minZoom) {
                TouchImageView.this.currentZoom = TouchImageView.this.minZoom;
                mScaleFactor = TouchImageView.this.minZoom / origScale;
            }
            // Scale around the view center while the content does not fill the view
            if (TouchImageView.this.contentWidth * TouchImageView.this.currentZoom <= ((float) TouchImageView.this.viewWidth) || TouchImageView.this.contentHeight * TouchImageView.this.currentZoom <= ((float) TouchImageView.this.viewHeight)) {
                TouchImageView.this.matrix.postScale(mScaleFactor, mScaleFactor, (float) (TouchImageView.this.viewWidth / 2), (float) (TouchImageView.this.viewHeight / 2));
            } else {
                TouchImageView.this.matrix.postScale(mScaleFactor, mScaleFactor, detector.getFocusX(), detector.getFocusY());
            }
            TouchImageView.this.clampToBounds();
            return true;
        }
    }

    public TouchImageView(Context context, AttributeSet attr) {
        super(context, attr);
        this.touchMode = 0;
        this.startPoint = new PointF();
        this.lastPoint = new PointF();
        this.minZoom = 1.0f;
        this.maxZoom = 3.0f;
        this.currentZoom = 1.0f;
        super.setClickable(true);
        this.scaleDetector = new ScaleGestureDetector(context, new TouchImageViewScaleListener());
        this.matrix = new Matrix();
        this.matrixValues = new float[9];
        // The matrix only takes effect because the scale type is MATRIX; both settings are needed
        // for the fit and zoom transforms to show.
        setImageMatrix(this.matrix);
        setScaleType(ScaleType.MATRIX);
        setOnTouchListener(new TouchImageViewTouchListener(this));
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        this.viewWidth = View.MeasureSpec.getSize(widthMeasureSpec);
        this.viewHeight = View.MeasureSpec.getSize(heightMeasureSpec);
        // Fitting runs unless lastHeight equals both the new width and the new height, and never
        // for a zero size.
        if ((this.lastHeight != this.viewWidth || this.lastHeight != this.viewHeight) && this.viewWidth != 0 && this.viewHeight != 0) {
            this.lastHeight = this.viewHeight;
            // Only an unzoomed view is re-fitted, so a measure pass does not discard the user's
            // zoom.
            if (this.currentZoom == 1.0f) {
                Drawable drawable = getDrawable();
                if (drawable == null || drawable.getIntrinsicWidth() == 0 || drawable.getIntrinsicHeight() == 0) {
                    return;
                }
                int bmWidth = drawable.getIntrinsicWidth();
                int bmHeight = drawable.getIntrinsicHeight();
                float scaleX = ((float) this.viewWidth) / ((float) bmWidth);
                // Example: a 1000x800 view and a 500x500 image give scales 2.0 and 1.6; the
                // smaller, 1.6, keeps the whole image visible as 800x800.
                float scale = Math.min(scaleX, ((float) this.viewHeight) / ((float) bmHeight));
                this.matrix.setScale(scale, scale);
                float freeHeight = ((float) this.viewHeight) - (((float) bmHeight) * scale);
                float freeWidth = ((float) this.viewWidth) - (((float) bmWidth) * scale);
                freeHeight /= 2.0f;
                freeWidth /= 2.0f;
                // Centring: free space is (1000 - 800) / 2 = 100 horizontally and 0 vertically,
                // and contentWidth ends as 1000 - 200 = 800.
                this.matrix.postTranslate(freeWidth, freeHeight);
                this.contentWidth = ((float) this.viewWidth) - (2.0f * freeWidth);
                this.contentHeight = ((float) this.viewHeight) - (2.0f * freeHeight);
                setImageMatrix(this.matrix);
            }
            clampToBounds();
        }
    }

    public final void clampToBounds() {
        this.matrix.getValues(this.matrixValues);
        // Indices 2 and 5 of the 3x3 matrix values are the x and y translations.
        float currentW = this.matrixValues[2];
        float currentH = this.matrixValues[5];
        float addW = computeFixDelta(currentW, this.viewWidth, this.contentWidth * this.currentZoom);
        float addH = computeFixDelta(currentH, this.viewHeight, this.contentHeight * this.currentZoom);
        if (addW != 0.0f || addH != 0.0f) {
            this.matrix.postTranslate(addW, addH);
        }
    }

    // Returns the translation that brings the content offset back into the allowed range
    public final float computeFixDelta(float offset, float viewDim, float contentDim) {
        // Content larger than the view may sit anywhere from viewDim - contentDim up to 0, and
        // smaller content from 0 up to viewDim - contentDim. Example: view 1000 and content 1600
        // allow -600..0, so an offset of 50 returns -50 and -700 returns 100.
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

    public void setMaxZoom(float mz) {
        this.maxZoom = mz;
    }
}
