/*
 * Holds the animation settings shared by the view transitions: an interpolator and three durations
 * are resolved once from the view's context in the constructor, so later theme changes don't reach
 * an existing instance.
 */
package app.ui.transition;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.view.View;

public abstract class TransitionBase {

    public final TimeInterpolator interpolator;
    public final int shortDuration;
    public final int mediumDuration;
    public final int enterDuration;
    public final View view;
    /**
     * Nothing in this class assigns it, so it starts null.
     */
    public androidx.activity.b_2 backPressedCallback;

    public TransitionBase(View view) {
        this.view = view;
        Context context = view.getContext();
        interpolator = kotlin.reflect.d_2.E(context, 2130969376, M.a_2.b(0, 0, 0, 1));
        enterDuration = kotlin.reflect.d_2.D(context, 2130969359, 300);
        mediumDuration = kotlin.reflect.d_2.D(context, 2130969364, 150);
        shortDuration = kotlin.reflect.d_2.D(context, 2130969363, 100);
    }
}
