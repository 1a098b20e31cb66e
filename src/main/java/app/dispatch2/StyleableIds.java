/*
 * Attribute sets of a gradient color resource and of its items.
 */
package app.dispatch2;

public final class StyleableIds {
    public static final int[] GRADIENT_COLOR = androidx.core.R.styleable.GradientColor;
    public static final int[] GRADIENT_COLOR_ITEM = androidx.core.R.styleable.GradientColorItem;

    private StyleableIds() {
    }
}
