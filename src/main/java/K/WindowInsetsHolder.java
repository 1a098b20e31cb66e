/*
 * Project window insets (WindowInsetsCompat in the project's form): a is the implementation
 * holding the values; a() and d() are the system-window bottom and top insets.
 */
package K;

import androidx.core.view.WindowInsetsCompat;

public final class WindowInsetsHolder {

    public final WindowInsetsImpl a;

    public WindowInsetsHolder(WindowInsetsCompat insets) {
        a = new WindowInsetsImpl(insets);
    }

    /** The system-window bottom inset in px. */
    public int a() {
        return a.insets.getSystemWindowInsetBottom();
    }

    /** The system-window top inset in px. */
    public int d() {
        return a.insets.getSystemWindowInsetTop();
    }
}
