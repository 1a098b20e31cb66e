/*
 * Project insets state of a bottom sheet: a tells whether the gesture insets are handled, b holds
 * the BottomSheetBehavior they are applied to.
 */
package I;

public final class h {

    public final boolean a;
    public final Object b;

    public h(boolean handleGestureInsets, Object behavior) {
        this.a = handleGestureInsets;
        this.b = behavior;
    }
}
