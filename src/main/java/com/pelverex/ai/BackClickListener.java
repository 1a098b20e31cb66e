/*
 * Back button of a simple screen (agreement, AI advice detail): closes the activity. The mode
 * names the screen (for the log only).
 */
package com.pelverex.ai;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public final class BackClickListener implements View.OnClickListener {
    public final Activity activity;
    public final int mode;

    public BackClickListener(Activity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        Log.d("BackClickListener", "返回, mode=" + mode);
        activity.finish();
    }
}
