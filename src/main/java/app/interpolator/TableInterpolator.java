/*
 * Maps an animation fraction onto a table of evenly spaced samples, clamping inputs outside 0..1
 * and blending the two neighbouring samples through TextTruncator.interpolate.
 */
package app.interpolator;

import android.view.animation.Interpolator;

import app.text.TextTruncator;

public abstract class TableInterpolator implements Interpolator {

    public final float interval;
    public final float[] values;

    public TableInterpolator(float[] values) {
        this.values = values;
        interval = 1f / (values.length - 1);
    }

    @Override
    public final float getInterpolation(float input) {
        if (input >= 1.0f) {
            return 1.0f;
        }
        if (input <= 0f) {
            return 0f;
        }
        // With 5 values, input 0.6 gives pos 2, fromX 0.5 and segment fraction 0.4; the min keeps
        // pos + 1 inside the array.
        int pos = Math.min((int) (input * (values.length - 1)), values.length - 2);
        float fromX = pos * interval;
        float value1 = values[pos];
        float value2 = values[pos + 1];
        return TextTruncator.interpolate(value2, value1,
                (input - fromX) / interval,
                value1);
    }
}
