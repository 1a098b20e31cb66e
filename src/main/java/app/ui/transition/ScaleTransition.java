/*
 * Drives a shrink effect on a view from a progress value and builds the animator that restores it.
 * applyProgress scales the view down about its bottom edge and counter-scales each direct child
 * vertically; createExpandAnimator animates the same properties back to 1.
 */
package app.ui.transition;

import com.pelverex.ai.R;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

public final class ScaleTransition extends TransitionBase {

    public final float offsetX;
    public final float offsetY;

    public ScaleTransition(View view) {
        super(view);
        Resources resources = view.getResources();
        offsetX = resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_x_distance);
        offsetY = resources.getDimension(R.dimen.m3_back_progress_bottom_container_max_scale_y_distance);
    }

    public AnimatorSet createExpandAnimator() {
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleXAnimator = ObjectAnimator.ofFloat(view, View.SCALE_X, 1f);
        ObjectAnimator scaleYAnimator = ObjectAnimator.ofFloat(view, View.SCALE_Y, 1f);
        animatorSet.playTogether(scaleXAnimator, scaleYAnimator);
        // Children get scaleY only, matching applyProgress, which never touches a child's scaleX.
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                ObjectAnimator childScaleYAnimator = ObjectAnimator.ofFloat(child, View.SCALE_Y, 1f);
                animatorSet.playTogether(childScaleYAnimator);
            }
        }
        animatorSet.setInterpolator(new androidx.interpolator.view.animation.FastOutSlowInInterpolator());
        return animatorSet;
    }

    public void applyProgress(float progress) {
        float interpolation = interpolator.getInterpolation(progress);
        float width = view.getWidth();
        float height = view.getHeight();
        // An unmeasured view is left as it is, which also keeps the divisions below from dividing
        // by zero.
        if (width <= 0f || height <= 0f) {
            return;
        }
        // Offsets become fractions of the view's size, e.g. offsetX 40 on a 400 px wide view gives
        // 0.1.
        float offsetXProgress = offsetX / width;
        float offsetYProgress = offsetY / height;
        float scaleX = com.google.android.material.animation.AnimationUtils.lerp(0f, offsetXProgress, interpolation);
        float scaleY = com.google.android.material.animation.AnimationUtils.lerp(0f, offsetYProgress, interpolation);
        float scaleXImpact = 1f - scaleX;
        float scaleYImpact = 1f - scaleY;
        view.setScaleX(scaleXImpact);
        view.setPivotY(height);
        view.setScaleY(scaleYImpact);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                // The pivot lands on the parent's top edge in child coordinates. The ratio evens
                // out a child whose scaleX is 1: a parent at 0.9 by 0.8 gives child scaleY 1.125,
                // and 0.8 × 1.125 = 0.9. A zero scaleYImpact falls back to 1.
                child.setPivotY(-child.getTop());
                child.setScaleY(scaleYImpact != 0f ? scaleXImpact / scaleYImpact : 1f);
            }
        }
    }
}
