/*
 * Handles the wait-receive screen's buttons: mode 0 closes the activity, and every other mode only
 * shows a toast saying that confirming receipt is still in development.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

public final class WaitReceiveClickListener implements View.OnClickListener {
    public final int mode;
    public final WaitReceiveActivity activity;

    public WaitReceiveClickListener(WaitReceiveActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        Object a = this.activity;
        switch (this.mode) {
            case 0: ((WaitReceiveActivity) a).finish(); return;
            default: Toast.makeText((WaitReceiveActivity) a, "确认收货功能开发中", Toast.LENGTH_SHORT).show(); return;
        }
    }
}
