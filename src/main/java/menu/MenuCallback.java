/*
 * Told when a menu opens and when one of its items is clicked.
 */
package menu;

import android.view.MenuItem;

public interface MenuCallback {
    void openMenu(MenuModel menu);

    boolean onMenuItemClick(MenuModel menu, MenuItem menuItem);
}
