/*
 * Image view of a preview dialog that tells a long press from a double tap: a double tap dismisses
 * the dialog given to setOnDoubleTapListener, and a long press that does not follow a double tap
 * goes to the long-click listener. The gestures are read by a MultiGestureListener of kind 2.
 */
package com.pelverex.ai.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.pelverex.ai.MultiGestureListener;

public class LongPressView extends AppCompatImageView {
    /** Set by a double tap; a long press while it is set is swallowed. */
    public boolean doubleTapped;
    /** Set with doubleTapped and cleared 500 ms after the double tap; while set, a new touch keeps doubleTapped. */
    public boolean pressed;
    /** Holder of the dialog a double tap dismisses. */
    public DismissableDialog dismissable;
    public OnLongClickListener longClickListener;

    private final GestureDetector gestureDetector;

    public LongPressView(Context context) {
        this(context, null);
    }

    public LongPressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new MultiGestureListener(this, 2));
    }

    public void setOnDoubleTapListener(DismissableDialog dialog) {
        this.dismissable = dialog;
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener listener) {
        this.longClickListener = listener;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The double-tap flag lasts for the gesture that set it: a new first touch clears it.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !pressed) {
            doubleTapped = false;
        }
        boolean handled = gestureDetector.onTouchEvent(event);
        if (doubleTapped) {
            pressed = true;
        }
        return super.onTouchEvent(event) || handled;
    }
}
