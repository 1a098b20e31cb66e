/*
 * Project action mode wrapper (appcompat's SupportActionModeWrapper in the project's form): shows
 * an appcompat action mode as a platform ActionMode; b is the wrapped mode.
 */
package j;

import android.content.Context;

import androidx.appcompat.view.SupportActionModeWrapper;

public class g extends SupportActionModeWrapper {
    public final b_2 b;

    public g(Context context, b_2 mode) {
        super(context, mode);
        this.b = mode;
    }
}
