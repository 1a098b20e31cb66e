/*
 * Project toolbar action bar (appcompat's ToolbarActionBar in the project's form): a is the
 * toolbar's decor wrapper, b the window callback its menu reports panel events to.
 */
package androidx.appcompat.app;

import androidx.appcompat.widget.ToolbarWidgetWrapper;

public class ToolbarActionBarState {

    public final ToolbarWidgetWrapper a;
    public final AppCompatWindowCallback b;

    public ToolbarActionBarState(ToolbarWidgetWrapper decorToolbar, AppCompatWindowCallback windowCallback) {
        a = decorToolbar;
        b = windowCallback;
    }
}
