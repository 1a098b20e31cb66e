/*
 * Listener of the animators of an animated state change (owner kind 23: secondary is the running
 * animation). Kind 3: when an animator ends, the owner forgets it as the running one.
 */
package listeners;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import anim.StateAnimation;

import core.AddressManager;

public final class AnimationListener extends AnimatorListenerAdapter {
    public final AddressManager owner;
    public final int kind;

    public AnimationListener(AddressManager owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        Object running = owner.secondary;
        if (running == animator || (running instanceof StateAnimation && ((StateAnimation) running).animator == animator)) {
            owner.secondary = null;
        }
    }
}
