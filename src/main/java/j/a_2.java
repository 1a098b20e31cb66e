/*
 * Project action-mode callback (appcompat's ActionMode.Callback in the project's form): l creates
 * the mode's menu, q prepares it, d handles an item click and m runs when the mode ends.
 */
package j;

import android.view.MenuItem;

public interface a_2 {

    boolean l(b_2 mode, k.j_2 menu);

    boolean q(b_2 mode, k.j_2 menu);

    boolean d(b_2 mode, MenuItem item);

    void m(b_2 mode);
}
