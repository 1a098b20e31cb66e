/*
 * Returns true for every touch event, so each touch on the view it is attached to counts as
 * consumed, and the view's own touch handling does not run.
 */
package com.pelverex.ai;

import android.view.MotionEvent;
import android.view.View;

import java.util.regex.Pattern;

public final class ConsumeTouchListener implements View.OnTouchListener {
    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        Pattern pattern = CombinedResultActivity.speakerTagPattern;
        return true;
    }
}
