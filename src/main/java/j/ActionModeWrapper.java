/*
 * Project action mode wrapper (appcompat's SupportActionModeWrapper in the project's form): shows
 * an appcompat action mode as a platform ActionMode.
 */
package j;

import android.content.Context;

import androidx.appcompat.view.ActionMode;
import androidx.appcompat.view.SupportActionModeWrapper;

public class ActionModeWrapper extends SupportActionModeWrapper {
    public final ActionMode wrapped;

    public ActionModeWrapper(Context context, ActionMode mode) {
        super(context, mode);
        this.wrapped = mode;
    }
}
