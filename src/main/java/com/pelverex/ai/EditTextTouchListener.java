/*
 * Turns a short tap on an EditText into a cursor move and lets every touch continue to normal
 * handling. The down position is recorded in raw screen coordinates. On release, movement under 20
 * pixels on both axes counts as a tap. The down coordinates live in single-element arrays supplied
 * by the caller, so they persist between the separate down and up events.
 */
package com.pelverex.ai;

import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import java.util.regex.Pattern;

public final class EditTextTouchListener implements View.OnTouchListener {
    public final EditText editText;
    /**
     * Element 0 holds the raw X of the last ACTION_DOWN; the caller owns the array, and it needs
     * at least one slot or the handler throws.
     */
    public final float[] downX;
    public final float[] downY;

    public EditTextTouchListener(float[] downX, float[] downY, EditText editText) {

        this.downX = downX;
        this.downY = downY;
        this.editText = editText;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        Pattern tagPattern = CombinedResultActivity.speakerTagPattern;
        // An up event compares against whatever the last down stored, so the arrays must be filled
        // by a down before an up is meaningful.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            this.downX[0] = event.getRawX();
            this.downY[0] = event.getRawY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            float endX = event.getRawX();
            float endY = event.getRawY();
            float touchSsensitive = 20.0f;
            float dx = endX - this.downX[0];
            float dxFabs = Math.abs(dx);
            // Example: a down at (100, 200) and an up at (112, 215) give dx 12 and dy 15, both
            // under 20, so this is a tap. An up at (125, 200) gives dx 25 and is left alone as a
            // drag or scroll.
            if (dxFabs < touchSsensitive) {
                float dy = endY - this.downY[0];
                float dyFabs = Math.abs(dy);
                if (dyFabs < touchSsensitive) {
                    // A tap: place the cursor at the touched position
                    this.editText.setFocusableInTouchMode(true);
                    // Focus in touch mode is enabled just long enough to take focus and set the
                    // selection, then disabled again, so the field is focusable in touch mode only
                    // during a tap.
                    this.editText.requestFocus();
                    // View-local coordinates are used here, unlike the raw screen ones in the tap
                    // test, because getOffsetForPosition expects positions relative to the view.
                    int offset = this.editText.getOffsetForPosition(event.getX(), event.getY());
                    // A negative offset leaves the current selection unchanged.
                    if (offset >= 0) {
                        this.editText.setSelection(offset);
                    }
                    this.editText.setFocusableInTouchMode(false);
                }
            }
        }
        return false; // Not consuming an event, allowing normal processing to continue
    }
}
