/*
 * Reads the mode of an app-op for a package and uid without throwing on a denied op.
 */
package quantity;

import android.app.AppOpsManager;

public final class AppOpsUtil {
    private AppOpsUtil() {
    }

    public static int checkOp(AppOpsManager appOpsManager, String op, int uid, String packageName) {
        return appOpsManager.checkOpNoThrow(op, uid, packageName);
    }
}
