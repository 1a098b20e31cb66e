/*
 * Insets state of a bottom sheet: handleGestureInsets tells whether the gesture insets are handled,
 * behavior holds the BottomSheetBehavior they are applied to.
 */
package I;

public final class SheetInsetsState {

    public final boolean handleGestureInsets;
    public final Object behavior;

    public SheetInsetsState(boolean handleGestureInsets, Object behavior) {
        this.handleGestureInsets = handleGestureInsets;
        this.behavior = behavior;
    }
}
