/*
 * Project helper in SwipeDismissBehavior's package: reads the behavior's drag helper and swipe
 * direction, which it keeps package-private, for the settle and dismiss tasks that act on it.
 */
package com.google.android.material.behavior;

import androidx.customview.widget.ViewDragHelper;

public final class SwipeDismissState {

    private SwipeDismissState() {
    }

    /** The helper moving the view, or null before the behavior has handled a touch. */
    public static ViewDragHelper dragHelper(SwipeDismissBehavior behavior) {
        return behavior.viewDragHelper;
    }

    /** One of SwipeDismissBehavior.SWIPE_DIRECTION_*. */
    public static int swipeDirection(SwipeDismissBehavior behavior) {
        return behavior.swipeDirection;
    }
}
