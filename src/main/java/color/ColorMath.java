/*
 * Colour arithmetic: a colour with another alpha.
 */
package color;

public final class ColorMath {
    private ColorMath() {
    }

    /** color with its alpha replaced by alpha (0 to 255). */
    public static int withAlpha(int color, int alpha) {
        return androidx.core.graphics.ColorUtils.setAlphaComponent(color, alpha);
    }
}
