/*
 * Stand-in for com.trncic.library.DottedProgressBar (DottedProgressBar by trncic), which no Maven
 * registry serves. It keeps the library's public API that the app calls: a row of dots in which
 * one "active" dot moves along while the progress runs (startProgress / stopProgress).
 */
package com.trncic.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

public class DottedProgressBar extends View {
    private static final int DOT_COUNT = 5;
    private static final long STEP_MILLIS = 300L;

    private final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int activeIndex;
    private boolean running;

    private final Runnable step = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            activeIndex = (activeIndex + 1) % DOT_COUNT;
            invalidate();
            handler.postDelayed(this, STEP_MILLIS);
        }
    };

    public DottedProgressBar(Context context) {
        this(context, null);
    }

    public DottedProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        activePaint.setColor(Color.parseColor("#1976D2"));
        inactivePaint.setColor(Color.parseColor("#BDBDBD"));
    }

    /** Starts moving the active dot; a second call while running changes nothing. */
    public void startProgress() {
        if (running) {
            return;
        }
        running = true;
        handler.postDelayed(step, STEP_MILLIS);
    }

    public void stopProgress() {
        running = false;
        handler.removeCallbacks(step);
        invalidate();
    }

    public boolean isRunning() {
        return running;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        handler.removeCallbacks(step);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        float slot = w / (float) DOT_COUNT;
        float radius = Math.min(slot, h) / 4f;
        for (int i = 0; i < DOT_COUNT; i++) {
            canvas.drawCircle(slot * i + slot / 2f, h / 2f, radius,
                    running && i == activeIndex ? activePaint : inactivePaint);
        }
    }
}
