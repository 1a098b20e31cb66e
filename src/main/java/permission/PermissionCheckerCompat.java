/*
 * Runtime permission check for one permission of the app's own process.
 */
package permission;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class PermissionCheckerCompat {

    private PermissionCheckerCompat() {
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED.
     */
    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
