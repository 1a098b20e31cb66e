/*
 * Animator listener whose job is chosen by the kind fixed at construction. Kind 1 is the checked
 * icon of a card (app.card.CardViewHelper): each frame sets the icon's alpha from the animated
 * progress and keeps the progress, so a later animation starts where this one stopped.
 */
package listener;

import android.animation.ValueAnimator;

import app.card.CardViewHelper;

public final class RadioCheckListener implements ValueAnimator.AnimatorUpdateListener {
    public final Object owner;
    public final int kind;

    public RadioCheckListener(Object owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        switch (this.kind) {
            default:
                CardViewHelper helper = (CardViewHelper) this.owner;
                float progress = (Float) animation.getAnimatedValue();
                helper.contentDrawable.setAlpha((int) (255.0F * progress));
                helper.animationProgress = progress;
                return;
        }
    }
}
