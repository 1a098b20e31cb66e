/*
 * Project submenu (appcompat's SubMenuBuilder in the project's form): z the parent menu, A the item
 * that opens it. Its root menu is the parent's root.
 */
package k;

import android.content.Context;
import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public class ChildMenuBuilder extends MenuBuilder {

    public final MenuBuilder z;
    public final MenuItem A;

    public ChildMenuBuilder(Context context, MenuBuilder parent, MenuItem item) {
        super(context);
        z = parent;
        A = item;
    }

    @Override
    public MenuBuilder getRootMenu() {
        return z.getRootMenu();
    }
}
