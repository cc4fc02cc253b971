package com.cyrotia.audioguide.ui.components;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.LinearInterpolator;

import util.ThreadLocalHolder;

import com.cyrotia.audioguide.london.R;

/**
 * Spinner: a 270-degree arc whose sweep gradient fades in from transparent, plus a two-layer dot
 * at the centre. The whole view is spun through its rotation property.
 */
public class GradientCircularProgressBar extends View {
    public RectF arcBounds;
    public Paint arcPaint;
    public Paint highlightPaint;
    public Paint centerPaint;
    public Paint glowPaint;
    public float strokeWidth;
    public float inset;  // Adjust this to control the circle's size
    public int startAngle = 0;  // Start angle in degrees for alignment

    public float glowWidth;
    public int[] arcColors;
    public float[] arcPositions;
    public int[] glowColors;
    public SweepGradient arcShader;
    public SweepGradient glowShader;
    public float ringWidth;
    public float dotSize;


    public ObjectAnimator rotationAnimator;

    public GradientCircularProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // BlurMaskFilter, set on glowPaint, is not applied by hardware-accelerated drawing on
        // older platform versions, hence the software layer.
        setLayerType(LAYER_TYPE_SOFTWARE, null);  // Disable hardware acceleration

        int colorGradientStart = ThreadLocalHolder.resolveColor(getResources(), R.color.neon_body);
        int colorGradientEnd = ThreadLocalHolder.resolveColor(getResources(), R.color.neon_glow);
        int colorPrimary = ThreadLocalHolder.resolveColor(getResources(), R.color.color_white);

        int colorPrimary2 = ThreadLocalHolder.resolveColor(getResources(), R.color.route_point_border);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        strokeWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, metrics);
        inset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);// Convert dp to px

        glowWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, metrics);  // Larger stroke for the glow effect
        ringWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, metrics);

        dotSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24, metrics);

        arcBounds = new RectF();

        // Initialize the main arc paint
        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setColor(colorGradientStart);
        arcPaint.setStrokeWidth(strokeWidth);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeJoin(Paint.Join.ROUND);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        // Initialize the highlightPaint paint
        highlightPaint = new Paint();
        highlightPaint.setAntiAlias(true);
        highlightPaint.setColor(colorPrimary2);
        highlightPaint.setStrokeWidth(dotSize);
        highlightPaint.setStyle(Paint.Style.STROKE);
        highlightPaint.setStrokeJoin(Paint.Join.ROUND);
        highlightPaint.setStrokeCap(Paint.Cap.ROUND);

        // Initialize the center paint
        centerPaint = new Paint();
        centerPaint.setAntiAlias(true);
        centerPaint.setColor(colorPrimary);
        centerPaint.setStrokeWidth(ringWidth);
        centerPaint.setStyle(Paint.Style.STROKE);
        centerPaint.setStrokeJoin(Paint.Join.ROUND);
        centerPaint.setStrokeCap(Paint.Cap.ROUND);

        // Initialize the glow paint (same settings as arcPaint but with a blur effect)
        glowPaint = new Paint();
        glowPaint.set(arcPaint);  // Copy arcPaint properties
        glowPaint.setColor(colorGradientEnd);
        glowPaint.setStrokeWidth(glowWidth);

        // Set a blur effect for the glow using MaskFilter (native in Android)
        BlurMaskFilter blurFilter = new BlurMaskFilter(strokeWidth, BlurMaskFilter.Blur.NORMAL);
        glowPaint.setMaskFilter(blurFilter);

        // Initialize color arrays and positions
        arcColors = new int[]{Color.TRANSPARENT, colorGradientStart};
        // The gradient runs from transparent at 0 to full colour at 0.375 of the circle (135
        // degrees from the 3 o'clock origin) and stays solid beyond. Both shaders share these
        // stops.
        arcPositions = new float[]{0.0f, 0.375f};
        glowColors = new int[]{Color.TRANSPARENT, colorGradientEnd};


        rotationAnimator = ObjectAnimator.ofFloat(this, "rotation", 0f, 360f);
        rotationAnimator.setDuration(1200);  // 1.2 seconds for a full rotation
        rotationAnimator.setInterpolator(new LinearInterpolator());  // Smooth linear rotation
        rotationAnimator.setRepeatMode(ValueAnimator.RESTART);  // Repeat continuously
        rotationAnimator.setRepeatCount(ValueAnimator.INFINITE);  // Infinite rotation
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        float centerX = w / 2;
        float centerY = h / 2;

        // Create shaders based on the updated dimensions
        arcShader = new SweepGradient(centerX, centerY, arcColors, arcPositions);
        glowShader = new SweepGradient(centerX, centerY, glowColors, arcPositions);

        // Set the shaders to the respective paints
        arcPaint.setShader(arcShader);
        glowPaint.setShader(glowShader);  // Set shader for the glow

        float radius = (float) (w / 2.0);
        // startAngle is asin(inset / (radius - inset)) in degrees, rounded up. Example: width 600
        // px and inset 60 px give asin(0.25) = 14.5, so 15. Any non-zero width under 4 x inset
        // makes the ratio's magnitude exceed 1, so asin is NaN and the cast gives 0.
        float angle = (float) Math.ceil(Math.toDegrees(Math.asin(inset / (radius - inset))));
        startAngle = (int) angle;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The animator starts on first draw, so the spin begins only once the view is drawn.
        if (!rotationAnimator.isStarted()) {
            rotationAnimator.start();
        }
        // Rotating by 0 degrees leaves the canvas unchanged; the visible spin comes from
        // rotationAnimator.
        canvas.rotate(0, getWidth() / 2, getHeight() / 2);  // Rotate around the center of the view

        // Define the bounding box within padding
        float left = inset;
        float top = inset;
        float right = getWidth() - inset;
        float bottom = getHeight() - inset;

        arcBounds.set(left, top, right, bottom);

        // Draw the main arc first
        canvas.drawArc(arcBounds, startAngle, 270, false, arcPaint);

        // Draw the center dot on top of the main arc
        canvas.drawPoint(getWidth() / 2, getHeight() / 2, highlightPaint);
        // The 16dp centre point covers the middle of the 24dp highlight point, leaving a 4dp ring.
        // Round caps make both points circles.
        canvas.drawPoint(getWidth() / 2, getHeight() / 2, centerPaint);


    }
}
