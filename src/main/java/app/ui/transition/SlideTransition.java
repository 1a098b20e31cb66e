/*
 * Scales a view from a progress value while anchoring it to the resolved left or right edge, and
 * sets each direct child's pivots and scales from the parent's.
 */
package app.ui.transition;

import com.pelverex.ai.R;

import android.content.res.Resources;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public final class SlideTransition extends TransitionBase {

    public final float offsetBottom;
    public final float offsetRight;
    public final float offsetLeft;

    public SlideTransition(View view) {
        super(view);
        Resources resources = view.getResources();
        offsetLeft = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_shrink);
        offsetRight = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_x_distance_grow);
        offsetBottom = resources.getDimension(R.dimen.m3_back_progress_side_container_max_scale_y_distance);
    }

    public void applyProgress(float progress, boolean expand, int slideEdge2) {
        float interpolation = interpolator.getInterpolation(progress);
        // START/END is resolved using the second argument as the layout direction; after the mask,
        // only a Gravity.LEFT result sets leftEdge.
        int slideEdge2Code = Gravity.getAbsoluteGravity(slideEdge2, view.getLayoutDirection()) & 3;
        boolean leftEdge = slideEdge2Code == Gravity.LEFT;
        // forward is true when expand matches leftEdge, e.g. expanding from the left edge, or
        // expand false with a right edge.
        boolean forward = expand == leftEdge;
        int width = view.getWidth();
        int height = view.getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }
        float offsetLeftProgress = offsetLeft / width;
        float offsetRightProgress = offsetRight / width;
        float offsetBottomProgress = offsetBottom / height;
        // Pivoting on the chosen edge keeps that edge fixed; the offset used is offsetRight when
        // forward and negated offsetLeft otherwise, each as a fraction of width.
        view.setPivotX(leftEdge ? 0f : width);
        float scaleX = com.google.android.material.animation.AnimationUtils.lerp(0f, forward ? offsetRightProgress : -offsetLeftProgress, interpolation);
        float scaleXImpact = scaleX + 1f;
        view.setScaleX(scaleXImpact);
        float scaleYImpact = 1f - com.google.android.material.animation.AnimationUtils.lerp(0f, offsetBottomProgress, interpolation);
        view.setScaleY(scaleYImpact);
        if (view instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) view;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                float pivotX;
                // In the left case, width - right + childWidth equals width - left, which is the
                // parent's right edge in child coordinates; otherwise -left is the parent's left
                // edge.
                if (leftEdge) pivotX = width - child.getRight() + child.getWidth();
                else pivotX = -child.getLeft();
                child.setPivotX(pivotX);
                child.setPivotY(-child.getTop());
                float childScaleX = forward ? 1f - scaleX : 1f;
                // E.g. scaleXImpact 1.1, scaleYImpact 0.95 and childScaleX 0.9 give childScaleY ≈
                // 1.042; a zero scaleYImpact falls back to 1.
                float childScaleY = scaleYImpact != 0f ? scaleXImpact / scaleYImpact * childScaleX : 1f;
                child.setScaleX(childScaleX);
                child.setScaleY(childScaleY);
            }
        }
    }
}
