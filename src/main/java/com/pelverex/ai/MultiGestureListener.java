/*
 * One gesture listener class serves three screens: kind chooses the branch, and target is cast to
 * the type that branch expects. Kind 0 uses a double tap on blank space in DeviceSelectActivity to
 * stop the app's voice output. Kind 1 turns clearly horizontal flings into page switches in
 * DialogueTranslationActivity. Kind 2 lets a double tap on a LongPressView dismiss its dialog and,
 * through doubleTapped, suppress the long-press callback. Other kinds fall back to
 * SimpleOnGestureListener's defaults.
 */
package com.pelverex.ai;

import android.app.Dialog;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.pelverex.ai.service.ResponseHandler;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.App;
import com.pelverex.ai.view.DismissableDialog;
import com.pelverex.ai.view.LongPressView;
import com.pelverex.ai.view.SwipeActionLayout;
import com.pelverex.ai.view.VoiceCommandView;

public final class MultiGestureListener extends GestureDetector.SimpleOnGestureListener {
    /**
     * target must match the type its kind casts to, or the gesture throws ClassCastException.
     */
    public final int kind;
    public final KeyEvent.Callback target;

    public MultiGestureListener(KeyEvent.Callback target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        switch (kind) {
            case 0: {
                DeviceSelectActivity activity = (DeviceSelectActivity) target;
                // Returns true, consuming the tap, only when a voice view exists and was stopped.
                if (activity.isTouchOnBlankArea(event)) {
                    VoiceCommandView view = App.getInstance().getDraggableComponent();
                    if (view != null) {
                        view.stopVoiceOutput();
                        return true;
                    }
                }
                return false;
            }
            case 2: {
                LongPressView longPressView = (LongPressView) target;
                // The flag is set before the 500 ms delayed task is posted, so onLongPress skips
                // the listener from here on.
                longPressView.doubleTapped = true;
                longPressView.postDelayed(new TaskDispatcher(this, 16), 500L);
                DismissableDialog dialog = longPressView.dismissable;
                if (dialog != null) {
                    ((Dialog) ((ResponseHandler) dialog).target).dismiss();
                    return true;
                }
                return false;
            }
            default: {
                return super.onDoubleTap(event);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        switch (kind) {
            case 1: {
                // Either event can be null, in which case the fling is not handled.
                if (e1 == null || e2 == null) {
                    return false;
                }
                if (SwipeActionLayout.gestureLocked) {
                    return false;
                }
                float deltaX = e2.getX() - e1.getX();
                float deltaY = e2.getY() - e1.getY();
                // A fling must be clearly horizontal: |dx| above 1.5 times |dy| and above 100 px.
                // For example, dx -160 with dy 80 passes (160 > 120), while dx 140 with dy 100
                // fails (140 ≤ 150).
                if (Math.abs(deltaX) <= Math.abs(deltaY) * 1.5f || Math.abs(deltaX) <= 100.0f) {
                    return false;
                }
                DialogueTranslationActivity activity = (DialogueTranslationActivity) target;
                // A left swipe moves from page 0 to page 1, and a right swipe moves from page 1
                // back to page 0. Any other qualifying fling still returns true, consuming it with
                // no change.
                if (deltaX < 0.0f && activity.currentTab == 0) {
                    activity.switchTab(1, true);
                } else if (deltaX > 0.0f && activity.currentTab == 1) {
                    activity.switchTab(0, true);
                }
                return true;
            }
            default: {
                return super.onFling(e1, e2, velocityX, velocityY);
            }
        }
    }

    @Override
    public void onLongPress(MotionEvent event) {
        switch (kind) {
            case 2: {
                LongPressView longPressView = (LongPressView) target;
                // A long press that follows a double tap is swallowed; otherwise the view's
                // listener, if set, receives it.
                if (!longPressView.doubleTapped) {
                    View.OnLongClickListener listener = longPressView.longClickListener;
                    if (listener != null) {
                        listener.onLongClick(longPressView);
                    }
                    return;
                }
                return;
            }
            default: {
                super.onLongPress(event);
                return;
            }
        }
    }
}
