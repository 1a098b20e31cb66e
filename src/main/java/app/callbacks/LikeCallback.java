/*
 * Settling tracker of a side sheet: while the sheet's drag helper still moves the sheet, the
 * continuation (TaskDispatcher kind 24) is posted on the sheet view each animation frame until it
 * reaches item, the target state. busy says a continuation is posted.
 */
package app.callbacks;

import android.view.View;

import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.sidesheet.SideSheetBehavior;
import com.pelverex.ai.service.TaskDispatcher;

public final class LikeCallback {
    public final SideSheetBehavior<? extends View> sheet;
    public final View view;
    /** The drag helper moving the sheet; null when no drag is set up. */
    public ViewDragHelper dragHelper;
    public int item;
    public boolean busy;
    private final TaskDispatcher continuation = new TaskDispatcher(this, 24);

    public LikeCallback(SideSheetBehavior<? extends View> sheet, View view, ViewDragHelper dragHelper) {
        this.sheet = sheet;
        this.view = view;
        this.dragHelper = dragHelper;
    }

    public final void dispatchState(int targetState) {
        item = targetState;
        if (view == null || busy) return;
        view.postOnAnimation(continuation);
        busy = true;
    }
}
