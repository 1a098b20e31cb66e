/*
 * Project submenu (appcompat's SubMenuBuilder in the project's form): the parent menu and the item
 * that opens it. Its root menu is the parent's root.
 */
package k;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public class ChildMenuBuilder extends MenuBuilder {

    public final MenuBuilder parentMenu;
    public final MenuItem item;

    public ChildMenuBuilder(Context context, MenuBuilder parent, MenuItem item) {
        super(context);
        parentMenu = parent;
        this.item = item;
    }

    @Override
    public MenuBuilder getRootMenu() {
        return parentMenu.getRootMenu();
    }
}
