/*
 * Project helper (not part of appcompat): AppCompatDrawableManager's tint colour filter and its
 * default tint mode.
 */
package androidx.appcompat.widget;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

public final class u_2 {

    /** The tint mode used when none is given. */
    public static final PorterDuff.Mode b = PorterDuff.Mode.SRC_IN;

    private u_2() {
    }

    /** A (cached) colour filter tinting with color in mode. */
    public static PorterDuffColorFilter c(int color, PorterDuff.Mode mode) {
        return AppCompatDrawableManager.getPorterDuffColorFilter(color, mode);
    }
}
