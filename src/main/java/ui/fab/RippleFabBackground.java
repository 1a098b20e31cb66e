/*
 * Builds and drives the floating action button's background using RippleDrawable and
 * StateListAnimator. createBackground assembles a tinted shape, an optional BorderDrawable layered
 * beneath it, and a RippleDrawable around both, and stores them in the inherited titleView,
 * priceView and descriptionWebView fields. setElevationAnimations installs a StateListAnimator on
 * refreshReviews, so elevation and translationZ follow pressed, hovered, focused, enabled and
 * disabled states without this class reacting to state changes itself. getPadding and
 * requiresShadowPadding share one condition, so insets appear only when compat padding is on or when
 * marketPriceView is on and the button is smaller than extractJsonString.
 */
package ui.fab;

import com.pelverex.ai.R;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

import com.google.android.material.floatingactionbutton.FabInternals;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shadow.ShadowViewDelegate;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.ArrayList;
import java.util.Objects;

import compat.PermissionCompat;
import ripple.ColorStateListUtil;

public final class RippleFabBackground extends FabBackground {
    /**
     * The StateListAnimator this class last installed; matching it against the view's current
     * animator tells setElevationAnimations whether it may replace it.
     */
    public StateListAnimator elevationAnimator;

    /**
     * f is the resting elevation, f2 the translationZ for hover and focus, and f3 the translationZ
     * while pressed; for example f=6, f2=2, f3=6 gives total heights of 6, 8 and 12.
     */
    @Override
    public final void setElevationAnimations(float f, float f2, float f3) {
        FloatingActionButton view = refreshReviews;
        // Only replace the animator if nobody else has installed their own
        if (view.getStateListAnimator() == elevationAnimator) {
            // The first matching state spec wins in the order added, so pressed must come before
            // hovered and focused, and ENABLED_STATES before the empty catch-all.
            StateListAnimator stateListAnimator = new StateListAnimator();
            AnimatorSet createElevationAnimator = createElevationAnimator(f, f3);
            stateListAnimator.addState(FabBackground.PRESSED_STATES, createElevationAnimator);
            AnimatorSet createElevationAnimator2 = createElevationAnimator(f, f2);
            stateListAnimator.addState(FabBackground.HOVERED_FOCUSED_STATES, createElevationAnimator2);
            AnimatorSet createElevationAnimator3 = createElevationAnimator(f, f2);
            stateListAnimator.addState(FabBackground.FOCUSED_STATES, createElevationAnimator3);
            AnimatorSet createElevationAnimator4 = createElevationAnimator(f, f2);
            stateListAnimator.addState(FabBackground.HOVERED_STATES, createElevationAnimator4);
            // Elevation is set at once and then translationZ eases back to 0 over 100 ms, one
            // after the other, so leaving a pressed or hovered state returns the button to its
            // resting height.
            AnimatorSet animatorSet = new AnimatorSet();
            ArrayList arrayList = new ArrayList();
            arrayList.add(ObjectAnimator.ofFloat(view, "elevation", f).setDuration(0L));
            arrayList.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Z, 0.0f).setDuration(100L));
            animatorSet.playSequentially((Animator[]) arrayList.toArray(new Animator[0]));
            animatorSet.setInterpolator(FabBackground.ELEVATION_INTERPOLATOR);
            stateListAnimator.addState(FabBackground.ENABLED_STATES, animatorSet);
            // EMPTY_STATES catches any state not matched above, such as a disabled button, and
            // flattens both values to 0.
            AnimatorSet createElevationAnimator5 = createElevationAnimator(0.0f, 0.0f);
            stateListAnimator.addState(FabBackground.EMPTY_STATES, createElevationAnimator5);
            // Stored before installing so the ownership check above still passes on the next call.
            this.elevationAnimator = stateListAnimator;
            view.setStateListAnimator(stateListAnimator);
        }
        // This is the same test under which getPadding returns a non-zero or inherited inset.
        if (requiresShadowPadding()) {
            onRetry();
        }
    }

    /**
     * Unlike the enabled-state set, both animators start together: elevation jumps to f in 0 ms
     * while translationZ animates to f2 over 100 ms.
     */
    public final AnimatorSet createElevationAnimator(float f, float f2) {
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.play(ObjectAnimator.ofFloat(refreshReviews, "elevation", f).setDuration(0L)).with(ObjectAnimator.ofFloat(refreshReviews, View.TRANSLATION_Z, f2).setDuration(100L));
        animatorSet.setInterpolator(FabBackground.ELEVATION_INTERPOLATOR);
        return animatorSet;
    }

    /**
     * If compat padding is on, the inherited padding applies. If marketPriceView is off or the button already
     * reaches extractJsonString, there is no inset. Otherwise half the shortfall goes on every
     * side.
     */
    @Override
    public final void getPadding(Rect rect) {
        if (pageChangeCallback.isCompatPaddingEnabled()) {
            super.getPadding(rect);
        } else if (!marketPriceView || FabInternals.getSizeDimension(refreshReviews) >= extractJsonString) {
            rect.set(0, 0, 0, 0);
        } else {
            // Integer division floors odd shortfalls; extractJsonString 48 and size 39 give 9 / 2
            // = 4 per side.
            int sizeDimension = (extractJsonString - FabInternals.getSizeDimension(refreshReviews)) / 2;
            rect.set(sizeDimension, sizeDimension, sizeDimension, sizeDimension);
        }
    }

    /**
     * titleView holds the RippleDrawable built by createBackground; any other value, including
     * null, falls back to the superclass.
     */
    @Override
    public final void setRippleColor(ColorStateList colorStateList) {
        Drawable drawable = titleView;
        if (drawable instanceof RippleDrawable) {
            ((RippleDrawable) drawable).setColor(ColorStateListUtil.toRippleColor(colorStateList));
        } else {
            super.setRippleColor(colorStateList);
        }
    }

    /**
     * colorStateList tints both the shape and the border, colorStateList2 feeds the ripple, and i
     * is the border width, where 0 or less means no border.
     */
    @Override
    public final void createBackground(ColorStateList colorStateList, PorterDuff.Mode mode, ColorStateList colorStateList2, int i) {
        ShapeAppearanceModel shapeState = shapeAppearance;
        // Throws NullPointerException if no shape appearance has been set.
        Objects.requireNonNull(shapeState);
        shapeDrawable = new TintShapeDrawable(shapeState);
        shapeDrawable.setTintList(colorStateList);
        // A null mode keeps the drawable's default tint mode.
        if (mode != null) {
            shapeDrawable.setTintMode(mode);
        }
        shapeDrawable.initializeElevationOverlay(refreshReviews.getContext());
        Drawable tintShapeDrawable;
        if (i > 0) {
            Context context = refreshReviews.getContext();
            ShapeAppearanceModel shapeState2 = shapeAppearance;
            Drawable border = FabInternals.createBorderDrawable(Objects.requireNonNull(shapeState2));
            int topOuterColor = PermissionCompat.getColor(context, R.color.design_fab_stroke_top_outer_color);
            int topInnerColor = PermissionCompat.getColor(context, R.color.design_fab_stroke_top_inner_color);
            int bottomOuterColor = PermissionCompat.getColor(context, R.color.design_fab_stroke_end_inner_color);
            int bottomInnerColor = PermissionCompat.getColor(context, R.color.design_fab_stroke_end_outer_color);
            FabInternals.setGradientColors(border, topOuterColor, topInnerColor, bottomOuterColor, bottomInnerColor);
            // Only a changed width updates the paint and invalidates; stroke width is width times
            // 1.3333, so i = 3 gives 4.0.
            FabInternals.setBorderWidth(border, i);
            // The border takes the tint's color for its current drawable state and keeps its
            // previous color when no entry matches.
            FabInternals.setBorderTint(border, colorStateList);
            this.priceView = border;
            Drawable borderDrawable = this.priceView;
            // LayerDrawable draws in array order, so the border sits beneath the shape.
            tintShapeDrawable = new LayerDrawable(new Drawable[]{borderDrawable, shapeDrawable});
        } else {
            tintShapeDrawable = shapeDrawable;
            this.priceView = null;
        }
        // The ripple wraps whichever content was built, and descriptionWebView refers to the same
        // drawable.
        this.titleView = new RippleDrawable(ColorStateListUtil.toRippleColor(colorStateList2), tintShapeDrawable, null);
        descriptionWebView = titleView;
    }

    @Override
    public final void refreshShadow() {
        onRetry();
    }

    @Override
    public final void onCompatShadowChanged() {
    }

    @Override
    public final void onRippleReset() {
    }

    /**
     * The installed StateListAnimator already applies state changes to the view, so nothing is
     * done here.
     */
    @Override
    public final void onStateChanged(int[] iArr) {
    }

    /**
     * Reads the view's live elevation as the state animators have left it.
     */
    @Override
    public final float getElevation() {
        return refreshReviews.getElevation();
    }

    /**
     * Must stay in step with getPadding: true exactly when getPadding takes a branch other than
     * the zero inset.
     */
    @Override
    public final boolean requiresShadowPadding() {
        return pageChangeCallback.isCompatPaddingEnabled() || (marketPriceView && FabInternals.getSizeDimension(refreshReviews) < extractJsonString);
    }

    public RippleFabBackground(FloatingActionButton floatingActionButton, ShadowViewDelegate shadowViewDelegate) {
        super(floatingActionButton, shadowViewDelegate);
    }
}
