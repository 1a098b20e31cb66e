/*
 * Forwards each popup menu click to MainActivity.invokeShowSettingsPopupItem and returns its
 * result, which tells PopupMenu whether the click was handled.
 */
package com.pelverex.ai;

public final class MainMenuItemClickListener
        implements android.widget.PopupMenu.OnMenuItemClickListener {
    @Override
    public final boolean onMenuItemClick(android.view.MenuItem menuItem) {
        return com.pelverex.ai.MainActivity.invokeShowSettingsPopupItem(menuItem);
    }
}
