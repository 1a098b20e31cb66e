/*
 * Maps a permission to the app-op that guards it; null when no app-op does.
 */
package quantity;

import android.app.AppOpsManager;

public final class AppOpsMapper {
    private AppOpsMapper() {
    }

    public static String toAppOp(String permission) {
        return AppOpsManager.permissionToOp(permission);
    }
}
