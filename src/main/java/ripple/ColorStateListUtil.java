/*
 * Colours of ripples: the state set of a pressed ripple, and a ripple colour list that is never
 * null.
 */
package ripple;

import android.content.res.ColorStateList;
import android.graphics.Color;

public final class ColorStateListUtil {
    /** The state in which a ripple shows. */
    public static final int[] states = {android.R.attr.state_pressed};

    private ColorStateListUtil() {
    }

    /** The given colours, or transparent for null. */
    public static ColorStateList toRippleColor(ColorStateList colors) {
        return colors != null ? colors : ColorStateList.valueOf(Color.TRANSPARENT);
    }
}
