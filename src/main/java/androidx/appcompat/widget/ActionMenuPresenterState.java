/*
 * Project action-menu presenter (appcompat's ActionMenuPresenter in the project's form): c is the
 * menu it presents, e the callback told when a submenu opens or a menu closes, and h() tells
 * whether its overflow popup is showing.
 */
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPresenter;

public class ActionMenuPresenterState {

    public MenuBuilder c;
    public MenuPresenter.Callback e;
    public MenuPopupHelper overflowPopup;

    public boolean h() {
        return overflowPopup != null && overflowPopup.isShowing();
    }
}
