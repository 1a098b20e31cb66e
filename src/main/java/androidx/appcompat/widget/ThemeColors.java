/*
 * Project helper (not part of AppCompat): the theme colours and state sets of AppCompat's
 * ThemeUtils for the tint lists the project builds (b disabled, c focused, d pressed, e checked,
 * f_3 the empty set).
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;

public final class ThemeColors {
    public static final int[] b = ThemeUtils.DISABLED_STATE_SET;
    public static final int[] c = ThemeUtils.FOCUSED_STATE_SET;
    public static final int[] d = ThemeUtils.PRESSED_STATE_SET;
    public static final int[] e = ThemeUtils.CHECKED_STATE_SET;
    public static final int[] f_3 = ThemeUtils.EMPTY_STATE_SET;

    private ThemeColors() {
    }

    /** The theme attribute's colour, shown disabled. */
    public static int b(Context context, int attr) {
        return ThemeUtils.getDisabledThemeAttrColor(context, attr);
    }

    /** The theme attribute's colour. */
    public static int c(Context context, int attr) {
        return ThemeUtils.getThemeAttrColor(context, attr);
    }

    /** The theme attribute's colour list, or null. */
    public static ColorStateList d(Context context, int attr) {
        return ThemeUtils.getThemeAttrColorStateList(context, attr);
    }
}
