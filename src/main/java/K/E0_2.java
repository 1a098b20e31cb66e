/*
 * Project window-insets implementation (WindowInsetsCompat.Impl in the project's form): m tells
 * whether the insets have been consumed.
 */
package K;

import androidx.core.view.WindowInsetsCompat;

public class E0_2 {

    public final WindowInsetsCompat insets;

    public E0_2(WindowInsetsCompat insets) {
        this.insets = insets;
    }

    /** Whether the insets have been consumed. */
    public boolean m() {
        return insets.isConsumed();
    }
}
