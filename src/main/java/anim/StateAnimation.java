/*
 * One animator of an animated state change, with the segment points it runs between (null when it
 * has none).
 */
package anim;

import android.animation.ValueAnimator;

public final class StateAnimation {
    public final int[] segmentPoints;
    public final ValueAnimator animator;

    public StateAnimation(int[] segmentPoints, ValueAnimator animator) {
        this.segmentPoints = segmentPoints;
        this.animator = animator;
    }
}
