/*
 * Project menu (appcompat's MenuBuilder in the project's form): the menu an action mode or a
 * toolbar fills and shows.
 */
package k;

import android.content.Context;

import androidx.appcompat.view.menu.MenuBuilder;

public class j_2 extends MenuBuilder {

    public j_2(Context context) {
        super(context);
    }
}
