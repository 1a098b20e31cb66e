/*
 * Project menu callback (appcompat's MenuBuilder.Callback in the project's form): y an item was
 * selected (true when handled), F the menu's mode changed.
 */
package k;

import android.view.MenuItem;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuBuilderCallback {

    boolean y(MenuBuilder menu, MenuItem item);

    void F(MenuBuilder menu);
}
