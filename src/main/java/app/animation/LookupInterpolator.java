/*
 * Maps an input in 0..1 to an output by linear interpolation over a table of evenly spaced sample
 * values. Inputs outside that range return exactly 0 or 1, and each input in between blends the
 * two table entries that surround it.
 */
package app.animation;

import android.view.animation.Interpolator;

public abstract class LookupInterpolator implements Interpolator {
    public final float[] values;
    public final float step;

    public LookupInterpolator(final float[] values) {
        this.values = values;
        this.step = 1f / (values.length - 1);
    }

    @Override
    public final float getInterpolation(float value) {
        if(value >= 1f) {
            return 1f;
        } else if(value <= 0f) {
            return 0f;
        }
        // The index picks the segment the input falls in, and the clamp keeps index + 1 inside the
        // array. For example, with 5 values and step 0.25, an input of 0.6 gives index 2, start
        // 0.5 and progress 0.4, so the result is values[2] + 0.4 * (values[3] - values[2]).
        int index = (int) (value * (values.length - 1));
        index = Math.min(index, values.length - 2);
        final float start = index * step;
        final float progress = (value - start) / step;
        final float startValue = values[index];
        final float endValue = values[index + 1];
        return (endValue - startValue) * progress + startValue;
    }
}
