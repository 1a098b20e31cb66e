/*
 * A popup that shows a menu and its submenus side by side: the menus shown, outermost first, and
 * the handler that delayed hover actions are posted on.
 */
package menu;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class CascadingPopup {
    public final Handler hoverHandler = new Handler(Looper.getMainLooper());
    public final ArrayList<ShownMenu> shownMenus = new ArrayList<>();
    // Set while a submenu is closed on behalf of a hover action, so the close does not dismiss the
    // whole popup.
    public boolean closingSubmenu;
}
