package app.ui.adapter;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * Cuts bitmaps into round images of a given diameter in pixels, for RoundedImageView.
 */
public final class BitmapRounder {

    private BitmapRounder() {
    }

    /**
     * Round image of the given diameter. With edgeCut the centre square of the bitmap is used, so
     * the picture fills the circle; without it the whole bitmap is scaled into the circle. With
     * usePadding the circle keeps a margin of 1/20 of the diameter.
     */
    public static Bitmap round(Bitmap bitmap, int diameter, boolean edgeCut, boolean usePadding) {
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int padding = usePadding ? diameter / 20 : 0;
        drawRound(canvas, bitmap, new RectF(padding, padding, diameter - padding, diameter - padding), edgeCut);
        return output;
    }

    /**
     * Like round(), with a soft grey shadow ring around the circle; the picture is shrunk by the
     * shadow's width.
     */
    public static Bitmap roundWithShadow(Bitmap bitmap, int diameter, boolean edgeCut, boolean usePadding) {
        Bitmap output = Bitmap.createBitmap(diameter, diameter, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        int padding = usePadding ? diameter / 20 : 0;
        float shadow = Math.max(2f, diameter / 30f);
        Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        shadowPaint.setColor(Color.argb(80, 0, 0, 0));
        float radius = diameter / 2f - padding;
        canvas.drawCircle(diameter / 2f, diameter / 2f + shadow / 2f, radius - shadow / 2f, shadowPaint);
        drawRound(canvas, bitmap, new RectF(padding + shadow, padding + shadow / 2f,
                diameter - padding - shadow, diameter - padding - shadow * 1.5f), edgeCut);
        return output;
    }

    /** Round country flag: the centre square of the flag, filling the circle. */
    public static Bitmap roundFlag(Bitmap bitmap, int diameter) {
        return round(bitmap, diameter, true, false);
    }

    private static void drawRound(Canvas canvas, Bitmap bitmap, RectF target, boolean edgeCut) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        Rect source;
        if (edgeCut) {
            int side = Math.min(w, h);
            source = new Rect((w - side) / 2, (h - side) / 2, (w - side) / 2 + side, (h - side) / 2 + side);
        } else {
            source = new Rect(0, 0, w, h);
        }
        // Mask layer: the circle is drawn first, then the picture only where the circle is.
        int layer = canvas.saveLayer(target, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.drawOval(target, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        RectF dest = target;
        if (!edgeCut) {
            // Keep the aspect ratio and centre the whole picture inside the circle.
            float scale = Math.min(target.width() / w, target.height() / h);
            float dw = w * scale;
            float dh = h * scale;
            dest = new RectF(target.centerX() - dw / 2f, target.centerY() - dh / 2f,
                    target.centerX() + dw / 2f, target.centerY() + dh / 2f);
        }
        canvas.drawBitmap(bitmap, source, dest, paint);
        canvas.restoreToCount(layer);
    }
}
