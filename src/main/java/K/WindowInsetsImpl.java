/*
 * Project window-insets implementation (WindowInsetsCompat.Impl in the project's form): the
 * consumed state and the insets of a type mask.
 */
package K;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

public class WindowInsetsImpl {

    public final WindowInsetsCompat insets;

    public WindowInsetsImpl(WindowInsetsCompat insets) {
        this.insets = insets;
    }

    /** Whether the insets have been consumed. */
    public boolean isConsumed() {
        return insets.isConsumed();
    }

    /** The insets of the given WindowInsetsCompat.Type mask, e.g. 7 system bars, 32 mandatory gestures. */
    public Insets insetsOf(int typeMask) {
        return insets.getInsets(typeMask);
    }
}
