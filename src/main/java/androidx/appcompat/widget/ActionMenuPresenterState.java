/*
 * Project action-menu presenter (appcompat's ActionMenuPresenter in the project's form): the menu
 * it presents, the callback told when a submenu opens or a menu closes, and whether its overflow
 * popup is showing.
 */
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

public class ActionMenuPresenterState {

    public MenuBuilder menu;
    public MenuPresenter.Callback callback;
    public MenuPopupHelper overflowPopup;

    public boolean isOverflowMenuShowing() {
        return overflowPopup != null && overflowPopup.isShowing();
    }
}
