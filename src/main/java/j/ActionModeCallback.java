/*
 * Project action-mode callback (appcompat's ActionMode.Callback in the project's form): l creates
 * the mode's menu, q prepares it, d handles an item click and m runs when the mode ends.
 */
package j;

import android.view.MenuItem;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.menu.MenuBuilder;

public interface ActionModeCallback {

    boolean l(ActionMode mode, MenuBuilder menu);

    boolean q(ActionMode mode, MenuBuilder menu);

    boolean d(ActionMode mode, MenuItem item);

    void m(ActionMode mode);
}
