/*
 * Project window insets (WindowInsetsCompat in the project's form): impl is the implementation
 * holding the values.
 */
package K;

import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHolder {

    public final WindowInsetsImpl impl;

    public WindowInsetsHolder(WindowInsetsCompat insets) {
        impl = new WindowInsetsImpl(insets);
    }

    /** The system-window bottom inset in px. */
    public int systemWindowInsetBottom() {
        return impl.insets.getSystemWindowInsetBottom();
    }

    /** The system-window top inset in px. */
    public int systemWindowInsetTop() {
        return impl.insets.getSystemWindowInsetTop();
    }
}
