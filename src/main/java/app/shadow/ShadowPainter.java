/*
 * Holds the paints, path and colors used to draw shadows. setShadowColor derives three colors from
 * one base color with ColorMath.withAlpha at 68, 20 and 0. The ambient result is pushed straight
 * into ambientPaint, while the spot and penumbra values are only stored. The static color and
 * position arrays are shared by every instance.
 */
package app.shadow;

import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import color.ColorMath;

public final class ShadowPainter
{
    public ShadowPainter()
    {
        super();
        this.ambientPaint = new Paint();
        this.path = new Path();
        this.clearPaint = new Paint();
        this.setShadowColor(-16777216);
        this.clearPaint.setColor(Color.TRANSPARENT);
        this.blurPaint = new Paint(4);
        this.blurPaint.setStyle(Paint.Style.FILL);
        // Copies blurPaint after its FILL style is set, so spotPaint starts with the same
        // settings.
        this.spotPaint = new Paint(this.blurPaint);
    }

    public final void setShadowColor(final int n) {
        int n2 = 68;
        this.ambientColor = ColorMath.withAlpha(n, n2);
        n2 = 20;
        this.spotColor = ColorMath.withAlpha(n, n2);
        this.penumbraColor = ColorMath.withAlpha(n, 0);
        this.ambientPaint.setColor(this.ambientColor);
    }
    static {
        // Color tables start zero-filled. Their lengths of 3 and 4 match the ambient and spot
        // position arrays.
        ambientColors = new int[3];
        spotColors = new int[4];
        // The spot stops begin with two entries at 0.0.
        spotPositions = new float[] { 0.0f, 0.0f, 0.5f, 1.0f };
        ambientPositions = new float[] { 0.0f, 0.5f, 1.0f };
    }
    
    public final Paint ambientPaint;
    public int ambientColor;
    public final Paint blurPaint;
    public final Paint clearPaint;
    public int penumbraColor;
    public final Path path;
    public final Paint spotPaint;
    public int spotColor;
    public static final int[] ambientColors;
    public static final float[] ambientPositions;
    public static final int[] spotColors;
    public static final float[] spotPositions;
}
