/*
 * A menu whose items a toolbar or action menu shows: the project menu k.j_2 under the name the
 * menu callbacks use.
 */
package menu;

import android.content.Context;

public class MenuModel extends k.j_2 {

    public MenuModel(Context context) {
        super(context);
    }
}
