/*
 * Project helper: ContextCompat's permission check.
 */
package A;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class e_2 {

    private e_2() {
    }

    /** PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). */
    public static int b(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
