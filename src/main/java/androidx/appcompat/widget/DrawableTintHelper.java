/*
 * Project helper (not part of appcompat): AppCompatDrawableManager's tint colour filter and its
 * default tint mode.
 */
package androidx.appcompat.widget;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import app.shared.TintList;

public final class DrawableTintHelper {

    /** The tint mode used when none is given. */
    public static final PorterDuff.Mode DEFAULT_MODE = PorterDuff.Mode.SRC_IN;

    private DrawableTintHelper() {
    }

    private static DrawableTintHelper instance;

    /** Loads drawables through AppCompat's resource manager (loader.getDrawable). */
    public final Loader loader = new Loader();

    /** The shared instance (AppCompatDrawableManager.get() in the project's form). */
    public static synchronized DrawableTintHelper get() {
        if (instance == null) {
            instance = new DrawableTintHelper();
        }
        return instance;
    }

    public static final class Loader {
        /** The drawable of resId; with failIfNotKnown, null for a resource AppCompat does not handle itself. */
        public Drawable getDrawable(android.content.Context context, int resId, boolean failIfNotKnown) {
            return ResourceManagerInternal.get().getDrawable(context, resId, failIfNotKnown);
        }
    }

    /** A (cached) colour filter tinting with color in mode. */
    public static PorterDuffColorFilter getPorterDuffColorFilter(int color, PorterDuff.Mode mode) {
        return AppCompatDrawableManager.getPorterDuffColorFilter(color, mode);
    }

    /** Tints the drawable for its state as the tint asks, or clears its colour filter when none is set. */
    public static void tintDrawable(Drawable drawable, TintList tint, int[] state) {
        if (tint.hasTintList || tint.hasTintMode) {
            ColorStateList list = tint.hasTintList ? tint.tintList : null;
            PorterDuff.Mode mode = tint.hasTintMode ? tint.tintMode : DEFAULT_MODE;
            drawable.setColorFilter(list == null || mode == null ? null : getPorterDuffColorFilter(list.getColorForState(state, 0), mode));
        } else {
            drawable.clearColorFilter();
        }
    }
}
