/*
 * Applies an import result to AlbumActivity, with the branch chosen by mode. Mode 0 ends a failed
 * import: it clears the importing flag and keep-screen-on, stores and shows the error, toasts the
 * message and restarts BLE sync. Any other mode only refreshes the error text while that view is
 * showing.
 */
package app.audio.ui;

import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.AlbumActivity;

public final class AlbumImportRunnable implements Runnable {
    public final int mode;
    public final AlbumActivity activity;
    public final String message;

    public AlbumImportRunnable(final AlbumActivity activity, final String message, final int mode) {
        this.mode = mode;
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        switch (this.mode) {
            case 0: {
                this.activity.importing = false;
                this.activity.setKeepScreenOn(false);
                this.activity.errorMessage = this.message;
                this.activity.showImportError();
                Toast.makeText(this.activity, "\u5bfc\u5165\u5931\u8d25\uff1a" + this.message, Toast.LENGTH_LONG).show();
                this.activity.startBleSync();
                return;
            }
            default: {
                // The text is replaced only while errorView is visible, so a hidden or absent
                // error view is left untouched.
                if (this.activity.errorView != null && this.activity.errorView.getVisibility() == View.VISIBLE) {
                    this.activity.errorView.setText(this.message);
                }
                return;
            }
        }
    }
}
