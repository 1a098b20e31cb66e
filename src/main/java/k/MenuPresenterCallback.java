/*
 * Project menu-presenter callback (appcompat's MenuPresenter.Callback in the project's form): a
 * reports a menu closed, t a submenu about to open (true when the callback handled it).
 */
package k;

import androidx.appcompat.view.menu.MenuBuilder;

public interface MenuPresenterCallback {

    void a(MenuBuilder menu, boolean allMenusAreClosing);

    boolean t(MenuBuilder subMenu);
}
