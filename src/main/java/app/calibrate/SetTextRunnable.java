/*
 * Runnable that writes text to the host's hint views, so it must run on the UI thread: type 0
 * fills the error hint, and any other type fills the main hint and hides the error hint.
 */
package app.calibrate;

import android.view.View;

public final class SetTextRunnable implements Runnable {

    public final int type;

    public final TakePicFragment host;

    public final String text;

    public SetTextRunnable(TakePicFragment host, String text, int type) {
        this.type = type;
        this.host = host;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (type) {
            case 0:
                host.hintErrorText.setText(text);
                break;
            default:
                TakePicFragment h = host;
                h.hintText.setText(text);
                h.hintErrorText.setVisibility(View.GONE);
        }
    }
}
