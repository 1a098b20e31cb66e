/*
 * Project helper (not part of AppCompat): the theme colours and state sets of AppCompat's
 * ThemeUtils for the tint lists the project builds.
 */
package androidx.appcompat.widget;

import android.content.Context;
import android.content.res.ColorStateList;

public final class ThemeColors {
    public static final int[] DISABLED_STATE_SET = ThemeUtils.DISABLED_STATE_SET;
    public static final int[] FOCUSED_STATE_SET = ThemeUtils.FOCUSED_STATE_SET;
    public static final int[] PRESSED_STATE_SET = ThemeUtils.PRESSED_STATE_SET;
    public static final int[] CHECKED_STATE_SET = ThemeUtils.CHECKED_STATE_SET;
    public static final int[] EMPTY_STATE_SET = ThemeUtils.EMPTY_STATE_SET;

    private ThemeColors() {
    }

    /** The theme attribute's colour, shown disabled. */
    public static int getDisabledThemeAttrColor(Context context, int attr) {
        return ThemeUtils.getDisabledThemeAttrColor(context, attr);
    }

    /** The theme attribute's colour. */
    public static int getThemeAttrColor(Context context, int attr) {
        return ThemeUtils.getThemeAttrColor(context, attr);
    }

    /** The theme attribute's colour list, or null. */
    public static ColorStateList getThemeAttrColorStateList(Context context, int attr) {
        return ThemeUtils.getThemeAttrColorStateList(context, attr);
    }
}
