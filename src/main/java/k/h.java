/*
 * Project menu callback (appcompat's MenuBuilder.Callback in the project's form): y an item was
 * selected (true when handled), F the menu's mode changed.
 */
package k;

import android.view.MenuItem;

public interface h {

    boolean y(j_2 menu, MenuItem item);

    void F(j_2 menu);
}
