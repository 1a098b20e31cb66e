/*
 * Project action mode (appcompat's ActionMode in the project's form).
 */
package j;

import androidx.appcompat.view.ActionMode;

public abstract class b_2 extends ActionMode {
}
