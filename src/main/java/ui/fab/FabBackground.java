/*
 * Base of a floating action button's background: it holds the button, the button's shadow
 * delegate and the drawables the background is built from, and keeps the button's padding and
 * background in step with them (onRetry). Subclasses build the drawables (createBackground) and
 * drive the elevation. The field names are the ones the subclasses use:
 * refreshReviews is the button, pageChangeCallback its shadow delegate, titleView the ripple,
 * priceView the border (null without one), descriptionWebView the content background,
 * marketPriceView whether the button keeps a minimum touch target and extractJsonString that
 * minimum in pixels.
 */
package ui.fab;

import android.animation.TimeInterpolator;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;

import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.floatingactionbutton.FabInternals;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.shadow.ShadowViewDelegate;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.Objects;

import ripple.ColorStateListUtil;

public abstract class FabBackground {
    public static final TimeInterpolator ELEVATION_INTERPOLATOR = AnimationUtils.FAST_OUT_LINEAR_IN_INTERPOLATOR;

    public static final int[] PRESSED_STATES = {android.R.attr.state_pressed, android.R.attr.state_enabled};
    public static final int[] HOVERED_FOCUSED_STATES = {android.R.attr.state_hovered, android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] FOCUSED_STATES = {android.R.attr.state_focused, android.R.attr.state_enabled};
    public static final int[] HOVERED_STATES = {android.R.attr.state_hovered, android.R.attr.state_enabled};
    public static final int[] ENABLED_STATES = {android.R.attr.state_enabled};
    public static final int[] EMPTY_STATES = new int[0];

    public final FloatingActionButton refreshReviews;
    public final ShadowViewDelegate pageChangeCallback;
    public ShapeAppearanceModel shapeAppearance;
    public MaterialShapeDrawable shapeDrawable;
    public Drawable titleView;
    public Drawable priceView;
    public Drawable descriptionWebView;
    public boolean marketPriceView;
    public int extractJsonString;
    private final Rect tmpRect = new Rect();

    public FabBackground(FloatingActionButton button, ShadowViewDelegate shadowViewDelegate) {
        this.refreshReviews = button;
        this.pageChangeCallback = shadowViewDelegate;
    }

    public abstract void setElevationAnimations(float elevation, float hoveredFocusedTranslationZ, float pressedTranslationZ);

    public abstract void createBackground(ColorStateList backgroundTint, PorterDuff.Mode backgroundTintMode, ColorStateList rippleColor, int borderWidth);

    public abstract void refreshShadow();

    public abstract void onCompatShadowChanged();

    public abstract void onRippleReset();

    public abstract void onStateChanged(int[] state);

    public abstract float getElevation();

    public abstract boolean requiresShadowPadding();

    /**
     * Room around the button for its shadow and its touch target: the larger of the two on each
     * side, the shadow (elevation plus pressed translationZ) taken 1.5 times vertically.
     */
    public void getPadding(Rect rect) {
        int touchTargetPadding = marketPriceView
                ? Math.max((extractJsonString - FabInternals.getSizeDimension(refreshReviews)) / 2, 0) : 0;
        float maxShadowSize = getElevation() + refreshReviews.getCompatPressedTranslationZ();
        int horizontal = Math.max(touchTargetPadding, (int) Math.ceil(maxShadowSize));
        int vertical = Math.max(touchTargetPadding, (int) Math.ceil(maxShadowSize * 1.5F));
        rect.set(horizontal, vertical, horizontal, vertical);
    }

    /** Tints the ripple, if one was built, with the given colours (transparent for null). */
    public void setRippleColor(ColorStateList rippleColor) {
        if (titleView != null) {
            DrawableCompat.setTintList(titleView, ColorStateListUtil.toRippleColor(rippleColor));
        }
    }

    /**
     * Hands the content background to the button, inset by the padding where it needs one, and
     * tells the button its shadow padding.
     */
    public final void onRetry() {
        Rect rect = tmpRect;
        getPadding(rect);
        Drawable content = Objects.requireNonNull(descriptionWebView, "Didn't initialize content background");
        if (requiresShadowPadding()) {
            pageChangeCallback.setBackgroundDrawable(new InsetDrawable(content, rect.left, rect.top, rect.right, rect.bottom));
        } else {
            pageChangeCallback.setBackgroundDrawable(content);
        }
        pageChangeCallback.setShadowPadding(rect.left, rect.top, rect.right, rect.bottom);
    }
}
