/*
 * Project toolbar action bar (appcompat's ToolbarActionBar in the project's form): the toolbar's
 * decor wrapper and the window callback its menu reports panel events to.
 */
package androidx.appcompat.app;

import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.appcompat.widget.ToolbarWidgetWrapper;

public class ToolbarActionBarState {

    public final ToolbarWidgetWrapper decorToolbar;
    public final WindowCallbackWrapper windowCallback;

    public ToolbarActionBarState(ToolbarWidgetWrapper decorToolbar, WindowCallbackWrapper windowCallback) {
        this.decorToolbar = decorToolbar;
        this.windowCallback = windowCallback;
    }
}
