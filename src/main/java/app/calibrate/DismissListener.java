/*
 * Dialog dismiss callback that clears the host's reference to the closed dialog: type 0 clears the
 * scan dialog, and any other type clears the toast dialog and also sets cameraReady back to true.
 */
package app.calibrate;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnDismissListener {

    public final int type;

    public final TakePicFragment host;

    public DismissListener(TakePicFragment host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (type) {
            case 0:
                host.scanDialog = null;
                break;
            default:
                TakePicFragment h = host;
                h.toastDialog = null;
                h.cameraReady = true;
        }
    }
}
