/*
 * Handler for the host's message codes: 259 sets torchBlocked; 260, 261 and 264 clear hintPending,
 * errorPending and focusRequested; 262 resets the zoom and shows the scan error instructions.
 * Other codes, including 263, are ignored. The no-argument Handler constructor binds it to the
 * Looper of the creating thread, so these fields change on that thread.
 */
package app.calibrate;

import android.os.Handler;
import android.os.Message;

import com.melnovel.melnovel.AppResources;

public final class CalibrateHandler extends Handler {

    public final TakePicFragment host;

    public CalibrateHandler(TakePicFragment host) {
        super();
        this.host = host;
    }

    @Override
    public final void handleMessage(Message message) {
        super.handleMessage(message);
        int wh = message.what;
        final TakePicFragment h;
        switch (wh) {
            case 259:
                h = host;
                h.torchBlocked = true;
                return;
            case 260:
                h = host;
                h.hintPending = false;
                return;
            case 261:
                h = host;
                h.errorPending = false;
                return;

            case 262:
                h = host;
                // Reset zoom to middle step then show the error dialog
                h.zoomIndex = 0;
                // zoomSteps.size() / 2 rounds down, so 7 steps select index 3 and 6 steps also
                // select index 3.
                h.applyZoomStep(h.zoomSteps.size() / 2);
                h.showWayDialog(AppResources.string.kysdk_str_scan_hint,
                        AppResources.string.kysdk_str_scan_error_one,
                        AppResources.string.kysdk_str_scan_error_two,
                        AppResources.string.kysdk_str_scan_error_three,
                        0, AppResources.string.kysdk_str_ok, null);
                return;

            case 264:
                h = host;
                h.focusRequested = false;
                return;
        }
    }
}
