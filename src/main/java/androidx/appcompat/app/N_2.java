/*
 * Project toolbar action bar (appcompat's ToolbarActionBar in the project's form): a is the
 * toolbar's decor wrapper, b the window callback its menu reports panel events to.
 */
package androidx.appcompat.app;

import androidx.appcompat.widget.ToolbarWidgetWrapper;

public class N_2 {

    public final ToolbarWidgetWrapper a;
    public final x_2 b;

    public N_2(ToolbarWidgetWrapper decorToolbar, x_2 windowCallback) {
        a = decorToolbar;
        b = windowCallback;
    }
}
