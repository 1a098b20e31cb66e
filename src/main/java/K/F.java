/*
 * Project helper: ViewCompat's fitsSystemWindows query (the call the CoordinatorLayout insets
 * listener makes for each child).
 */
package K;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class F {

    private F() {
    }

    /** Whether the view asked to fit system windows (android:fitsSystemWindows). */
    public static boolean b(View view) {
        return ViewCompat.getFitsSystemWindows(view);
    }
}
