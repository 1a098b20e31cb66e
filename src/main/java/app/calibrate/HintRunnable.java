/*
 * Runnable whose behaviour on a TakePicFragment depends on type: 0 cancels and forgets the current
 * toast, 1 to 3 show a distance error hint (adjust distance, too near, too far) through
 * showErrorHint, and any other value only makes hintErrorText visible. It touches views, so it
 * must run on the UI thread.
 */
package app.calibrate;

import android.view.View;
import android.widget.Toast;

import com.melnovel.melnovel.AppResources;

public final class HintRunnable implements Runnable {

    public final int type;

    public final TakePicFragment host;

    public HintRunnable(TakePicFragment host, int type) {
        this.type = type;
        this.host = host;
    }

    @Override
    public final void run() {
        final TakePicFragment h;
        switch (type) {
            case 0:
                //取消提示toast
                h = host;
                Toast toast = h.toast;
                if (toast != null) {
                    toast.cancel();
                    // Nulling the field lets other code see that no toast is showing, as
                    // SensorAngleConsumer does before cancelling.
                    h.toast = null;
                }
                return;
            case 1:
                //提示调整距离
                h = host;
                h.showErrorHint(h.getString(AppResources.string.kysdk_str_change_distance));
                return;
            case 2:
                //提示距离太近
                h = host;
                h.showErrorHint(h.getString(AppResources.string.kysdk_text_near));
                return;
            case 3:
                //提示距离太远
                h = host;
                h.showErrorHint(h.getString(AppResources.string.kysdk_text_far));
                return;
            default:
                host.hintErrorText.setVisibility(View.VISIBLE);
        }
    }
}
