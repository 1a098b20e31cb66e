/*
 * A menu whose items a toolbar or action menu shows: appcompat's MenuBuilder under the name the
 * menu callbacks use.
 */
package menu;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;

public class MenuModel extends MenuBuilder {

    public MenuModel(Context context) {
        super(context);
    }
}
