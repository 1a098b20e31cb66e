/*
 * Holds the animation settings shared by the view transitions: an interpolator and three durations
 * are resolved once from the view's context in the constructor, so later theme changes don't reach
 * an existing instance.
 */
package app.ui.transition;

import com.pelverex.ai.R;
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
    public androidx.activity.BackEventCompat backPressedCallback;

    public TransitionBase(View view) {
        this.view = view;
        Context context = view.getContext();
        interpolator = com.google.android.material.motion.MotionUtils.resolveThemeInterpolator(context, R.attr.motionEasingStandardDecelerateInterpolator, androidx.core.view.animation.PathInterpolatorCompat.create(0f, 0f, 0f, 1f));
        enterDuration = com.google.android.material.motion.MotionUtils.resolveThemeDuration(context, R.attr.motionDurationMedium2, 300);
        mediumDuration = com.google.android.material.motion.MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort3, 150);
        shortDuration = com.google.android.material.motion.MotionUtils.resolveThemeDuration(context, R.attr.motionDurationShort2, 100);
    }
}
