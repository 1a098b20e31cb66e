/*
 * Project helper (not part of AppCompat): the menu callbacks, item click listeners and menu host
 * that a Toolbar or an ActionMenuView holds for its menu. AppCompat keeps these fields
 * package-private and has no getters for them; the menu roles of app.dispatch.TaskDispatcher
 * read them here.
 */
package androidx.appcompat.widget;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.core.view.MenuHostHelper;

public final class MenuCallbacks {

    private MenuCallbacks() {
    }

    /** The callback told of the action menu view's menu changes. */
    public static MenuBuilder.Callback menuCallback(ActionMenuView view) {
        return view.mMenuBuilderCallback;
    }

    /** The listener told of the action menu view's item clicks. */
    public static ActionMenuView.OnMenuItemClickListener itemClickListener(ActionMenuView view) {
        return view.mOnMenuItemClickListener;
    }

    /** The callback told of the toolbar's menu changes. */
    public static MenuBuilder.Callback menuCallback(Toolbar toolbar) {
        return toolbar.mMenuBuilderCallback;
    }

    /** The listener told of the toolbar's menu item clicks. */
    public static Toolbar.OnMenuItemClickListener itemClickListener(Toolbar toolbar) {
        return toolbar.mOnMenuItemClickListener;
    }

    /** The toolbar's menu providers. */
    public static MenuHostHelper menuHost(Toolbar toolbar) {
        return toolbar.mMenuHostHelper;
    }
}
