/*
 * Stand-in for org.oscim.layers.marker.utils.ScreenUtils, which VTM 0.21.0 no longer has. Written
 * from this project's callers: draws the round symbol of a marker cluster with its count.
 */
package org.oscim.layers.marker.utils;

import org.oscim.backend.CanvasAdapter;
import org.oscim.backend.canvas.Bitmap;
import org.oscim.backend.canvas.Canvas;
import org.oscim.backend.canvas.Paint;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /** Pixels of a size in density independent pixels. */
    public static int getPixels(float dp) {
        return (int) (dp * CanvasAdapter.getScale());
    }

    /** A filled circle with a ring in the foreground colour and the text centred in it. */
    public static class ClusterDrawable {
        private final Bitmap bitmap;

        public ClusterDrawable(int sizeDp, int foregroundColor, int backgroundColor, String text) {
            int size = getPixels(sizeDp);
            float radius = size / 2f;
            bitmap = CanvasAdapter.newBitmap(size, size, 0);
            Canvas canvas = CanvasAdapter.newCanvas();
            canvas.setBitmap(bitmap);

            Paint fill = CanvasAdapter.newPaint();
            fill.setStyle(Paint.Style.FILL);
            fill.setColor(backgroundColor);
            canvas.drawCircle(radius, radius, radius * 0.9f, fill);

            Paint ring = CanvasAdapter.newPaint();
            ring.setStyle(Paint.Style.STROKE);
            ring.setStrokeWidth(radius * 0.1f);
            ring.setColor(foregroundColor);
            canvas.drawCircle(radius, radius, radius * 0.9f, ring);

            Paint textPaint = CanvasAdapter.newPaint();
            textPaint.setColor(foregroundColor);
            textPaint.setTextSize(radius * 0.8f);
            textPaint.setTypeface(Paint.FontFamily.DEFAULT, Paint.FontStyle.BOLD);
            float width = textPaint.getTextWidth(text);
            float height = textPaint.getTextHeight(text);
            canvas.drawText(text, radius - width / 2, radius + height / 2, textPaint);
        }

        public Bitmap getBitmap() {
            return bitmap;
        }
    }
}
