/*
 * Project helper (not part of appcompat): DrawableUtils' drawable fix-up and tint mode parsing.
 */
package androidx.appcompat.widget;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public final class DrawableHelper {

    private DrawableHelper() {
    }

    /** Works around platform drawable bugs before a drawable is used. */
    public static void fixDrawable(Drawable drawable) {
        DrawableUtils.fixDrawable(drawable);
    }

    /** The tint mode for an attribute value, else the default. */
    public static PorterDuff.Mode parseTintMode(int value, PorterDuff.Mode defaultMode) {
        return DrawableUtils.parseTintMode(value, defaultMode);
    }
}
