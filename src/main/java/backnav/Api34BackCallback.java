/*
 * Back callback holder for API 34 and up: the registered callback also forwards the predictive
 * back gesture's start, progress and cancel to the handler, not only the final back.
 */
package backnav;

import android.window.BackEvent;
import android.window.OnBackAnimationCallback;
import android.window.OnBackInvokedCallback;

import androidx.activity.BackEventCompat;

import com.google.android.material.motion.MaterialBackHandler;

import app.ui.transition.BackCallbackHelper;

public class Api34BackCallback extends BackCallbackHelper {

    @Override
    public OnBackInvokedCallback createCallback(MaterialBackHandler backHandler) {
        return new OnBackAnimationCallback() {
            @Override
            public void onBackStarted(BackEvent backEvent) {
                backHandler.startBackProgress(toCompat(backEvent));
            }

            @Override
            public void onBackProgressed(BackEvent backEvent) {
                backHandler.updateBackProgress(toCompat(backEvent));
            }

            @Override
            public void onBackInvoked() {
                backHandler.handleBackInvoked();
            }

            @Override
            public void onBackCancelled() {
                backHandler.cancelBackProgress();
            }
        };
    }

    private static BackEventCompat toCompat(BackEvent backEvent) {
        return new BackEventCompat(backEvent.getTouchX(), backEvent.getTouchY(),
                backEvent.getProgress(), backEvent.getSwipeEdge());
    }
}
