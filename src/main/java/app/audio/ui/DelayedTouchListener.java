/*
 * Counts every press on the view and, 300 ms after each press, posts a UiDispatchTask of kind 15
 * that carries this listener, the dialog and the touched view.
 */
package app.audio.ui;

import android.os.Handler;
import android.view.MotionEvent;

import com.pelverex.ai.service.UiDispatchTask;

public final class DelayedTouchListener implements android.view.View.OnTouchListener {
    public final androidx.appcompat.app.AlertDialog dialog;
    public int tapCount;
    public final Handler handler;

    public DelayedTouchListener(androidx.appcompat.app.AlertDialog dialog) {
        this.dialog = dialog;
        this.tapCount = 0;
        // A Handler built with no argument binds to the looper of the thread that constructs it,
        // so the delayed task runs on that thread.
        this.handler = new Handler();
    }

    @Override
    public final boolean onTouch(android.view.View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Count the touch; the delayed task looks at the count after 300 ms.
            tapCount++;
            Handler payMsgHandler = handler;
            Runnable command = new UiDispatchTask(15, this, dialog, v);
            payMsgHandler.postDelayed(command, 300);
        }
        // Returning true consumes every event, including moves and releases, so the view's own
        // click handling never runs.
        return true;
    }
}
