/*
 * One menu a cascading popup is showing.
 */
package menu;

import androidx.appcompat.view.menu.MenuBuilder;

public class ShownMenu {
    public final MenuBuilder menu;

    public ShownMenu(MenuBuilder menu) {
        this.menu = menu;
    }
}
