/*
 * Asks the system for runtime permissions on behalf of an activity; the answer arrives in the
 * activity's onRequestPermissionsResult with the given request code.
 */
package quantity;

import android.app.Activity;

import androidx.core.app.ActivityCompat;

public final class PermissionRequester {
    private PermissionRequester() {
    }

    public static void request(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }
}
