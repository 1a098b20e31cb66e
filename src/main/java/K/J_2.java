/*
 * Project helper: ViewCompat's insets request under its short name.
 */
package K;

import android.view.View;

import androidx.core.view.ViewCompat;

public final class J_2 {

    private J_2() {
    }

    /** Asks the view to apply its window insets again. */
    public static void c(View view) {
        ViewCompat.requestApplyInsets(view);
    }
}
