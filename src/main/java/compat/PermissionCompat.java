/*
 * Permission and resource look-ups of ContextCompat: a permission check gives
 * PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1). A null context stands for the
 * application's. compat.PermissionHelper, compat.PermissionChecker, paying.PermissionChecker and
 * compat.ColorResolver extend this class.
 */
package compat;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.core.content.ContextCompat;

public class PermissionCompat {

    private static Context orApp(Context context) {
        return context != null ? context : com.pelverex.ai.service.App.getInstance();
    }

    public static int checkSelfPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(orApp(context), permission);
    }

    public static int checkPermission(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    public static int check(Context context, String permission) {
        return checkSelfPermission(context, permission);
    }

    public static int getColor(Context context, int colorRes) {
        return ContextCompat.getColor(orApp(context), colorRes);
    }

    public static ColorStateList getColorStateList(Context context, int colorRes) {
        return ContextCompat.getColorStateList(orApp(context), colorRes);
    }
}
