/*
 * Builds and keeps up to date the background, foreground and content layers of a MaterialCardView:
 * a shape drawable for the background, either a plain shape or a ripple-plus-content layer stack
 * for the foreground, and the insets and padding that leave room for compat shadows. The
 * constructor reads a corner size and animation settings from attributes, then pushes one shape
 * appearance to every shape drawable through setShapeAppearance. getMaxShadowSize and
 * shouldApplyCornerPadding feed the inset math in createInsetDrawable, updateLayerInsets and
 * updatePadding. The content drawable's visibility is tracked as animationProgress from 0 to 1,
 * and animateContentAlpha changes it either at once or through a cancellable ValueAnimator whose
 * duration is scaled to the distance left.
 */
package app.card;

import com.pelverex.ai.R;
import listener.RadioCheckListener;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import androidx.cardview.widget.CardView;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.animation.AnimationUtils;
import com.google.android.material.card.CardInternals;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.motion.MotionUtils;
import com.google.android.material.shape.CornerTreatment;
import com.google.android.material.shape.CutCornerTreatment;
import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.RoundedCornerTreatment;
import com.google.android.material.shape.ShapeAppearanceModel;

import java.util.WeakHashMap;

import ripple.ColorStateListUtil;

public final class CardViewHelper {
   /**
    * Cosine of 45 degrees, about 0.7071, set in the static block. 1 - cos45 (about 0.2929) is the
    * fraction of a corner size or card radius used as inset.
    */
   public static final double cos45;
   /**
    * Empty ColorDrawable used as the content layer when no content drawable is given. It is
    * created only on API level 28 and below and is null otherwise.
    */
   public static final ColorDrawable transparentDrawable;
   public final TimeInterpolator interpolator;
   /**
    * Full-length durations for showing and hiding the content drawable. animateContentAlpha scales
    * them by the fraction of the way still to go.
    */
   public final int showDuration;
   public final int hideDuration;
   /**
    * Gravity bits tested in updateLayerInsets for END and BOTTOM, which decide the edge the
    * content layer is measured from.
    */
   public int gravity;
   public int paddingLeft;
   public int paddingTop;
   public int paddingRight;
   public final MaterialCardView cardView;
   /**
    * Base rectangle for updatePadding, which adds the computed inset to each of its edges.
    */
   public final Rect contentBounds = new Rect();
   public final MaterialShapeDrawable backgroundShape;
   public final MaterialShapeDrawable foregroundShape;
   public ShapeAppearanceModel shapeAppearance;
   /**
    * Drawable currently installed as foreground. updateForeground compares against it so it can
    * skip rewrapping when the choice has not changed.
    */
   public Drawable foregroundDrawable;
   public Drawable contentDrawable;
   public ColorStateList rippleColor;
   public ColorStateList strokeColor;
   public ColorStateList colorStateList;
   /**
    * Created lazily by getContentLayer and reused after that. rippleMask stays null until then,
    * which setShapeAppearance checks.
    */
   public RippleDrawable rippleDrawable;
   public MaterialShapeDrawable rippleMask;
   public LayerDrawable layerDrawable;
   public ValueAnimator flipAnimator;
   /**
    * When true, updateBackground leaves the card's background alone and only rewraps the
    * foreground.
    */
   public boolean backgroundSet = false;
   /**
    * Visible fraction of the content drawable, from 0 (hidden) to 1 (shown). Non-animated changes
    * set it to the end value, so a later animation starts from the right point.
    */
   public float animationProgress = 0.0F;
   public boolean isCheckable;

   /**
    * Returns how far a corner of the given size cuts into the card. A rounded corner gives
    * size * (1 - cos45), so size 10 gives about 2.93. A cut corner gives half the size, so 10
    * gives 5. Any other corner gives 0.
    */
   public static float getShadowFactor(CornerTreatment corner, float size) {
      if (corner instanceof RoundedCornerTreatment) {
         return (float)((double)size * (1.0 - cos45));
      } else {
         return corner instanceof CutCornerTreatment ? size / 2.0F : 0.0F;
      }
   }

   /**
    * Returns the largest shadow factor of the four corners. The top-left size comes from
    * getTopLeftCornerResolvedSize and the other three are measured against the background's current
    * bounds, so the result changes when those bounds change.
    */
   public final float getMaxShadowSize() {
      ShapeAppearanceModel appearance = this.shapeAppearance;
      CornerTreatment topLeft = appearance.getTopLeftCorner();
      MaterialShapeDrawable background = this.backgroundShape;
      return Math.max(
         Math.max(
            getShadowFactor(topLeft, background.getTopLeftCornerResolvedSize()),
            getShadowFactor(appearance.getTopRightCorner(), background.getTopRightCornerResolvedSize())
         ),
         Math.max(
            getShadowFactor(appearance.getBottomRightCorner(), background.getBottomRightCornerResolvedSize()),
            getShadowFactor(appearance.getBottomLeftCorner(), background.getBottomLeftCornerResolvedSize())
         )
      );
   }

   /**
    * Builds the foreground stack for clickable cards on the first call and returns the same
    * instance afterwards. Layers draw in array order, so the ripple is at the bottom, the
    * foreground shape is over it and the content drawable is on top at index 2.
    */
   public final LayerDrawable getContentLayer() {
      if (this.rippleDrawable == null) {
         int[] states = ColorStateListUtil.states;
         // The mask takes the shape appearance current at this moment. Later changes reach it
         // through setShapeAppearance.
         this.rippleMask = new MaterialShapeDrawable(this.shapeAppearance);
         ColorStateList color = this.rippleColor;
         MaterialShapeDrawable mask = this.rippleMask;
         this.rippleDrawable = new RippleDrawable(color, (Drawable)null, mask);
      }

      if (this.layerDrawable == null) {
         Drawable[] layers = new Drawable[]{this.rippleDrawable, this.foregroundShape, this.contentDrawable};
         this.layerDrawable = new LayerDrawable(layers);
         // The id on the content layer lets setContentDrawable replace it later through
         // setDrawableByLayerId.
         this.layerDrawable.setId(2, R.id.mtrl_card_checked_layer_id);
      }

      return this.layerDrawable;
   }

   /**
    * Wraps a drawable with room for the compat shadow. With compat padding, the vertical inset is
    * ceil(maxElevation * 1.5 + corner padding) and the horizontal inset is ceil(maxElevation +
    * corner padding); for a max elevation of 4 and no corner padding that gives 6 and 4. Without
    * compat padding both are 0.
    */
   public final AttrUtils createInsetDrawable(Drawable drawable) {
      CardView card = this.cardView;
      int horizontalInset;
      int verticalInset;
      if (card.getUseCompatPadding()) {
         verticalInset = (int) Math.ceil((double)(card.getMaxCardElevation() * 1.5F
               + (this.shouldApplyCornerPadding() ? this.getMaxShadowSize() : 0.0F)));
         horizontalInset = (int) Math.ceil((double)(card.getMaxCardElevation()
               + (this.shouldApplyCornerPadding() ? this.getMaxShadowSize() : 0.0F)));
      } else {
         horizontalInset = 0;
         verticalInset = 0;
      }

      return new AttrUtils(drawable, horizontalInset, verticalInset, horizontalInset, verticalInset);
   }

   /**
    * Positions the content layer (index 2) inside a card of the given width and height. It does
    * nothing until getContentLayer has built the stack. The shadow terms here are twice the
    * single-side insets used by createInsetDrawable.
    */
   public final void updateLayerInsets(int width, int height) {
      if (this.layerDrawable != null) {
         CardView card = this.cardView;
         int verticalShadow;
         int horizontalShadow;
         if (card.getUseCompatPadding()) {
            verticalShadow = (int) Math.ceil((double)((card.getMaxCardElevation() * 1.5F
                  + (this.shouldApplyCornerPadding() ? this.getMaxShadowSize() : 0.0F)) * 2.0F));
            horizontalShadow = (int) Math.ceil((double)((card.getMaxCardElevation()
                  + (this.shouldApplyCornerPadding() ? this.getMaxShadowSize() : 0.0F)) * 2.0F));
         } else {
            verticalShadow = 0;
            horizontalShadow = 0;
         }

         int currentGravity = this.gravity;
         // 0x800005 is Gravity.END, 0x50 is Gravity.BOTTOM
         int startInset;
         // On each axis the layer spans paddingRight plus the shadow term, placed paddingLeft from
         // the chosen edge. For example, with width 100, paddingLeft 8, paddingRight 16, shadow 8
         // and no END bit, start is 8 and end is 100 - 8 - 16 - 8 = 68, which leaves 24.
         if ((currentGravity & 0x800005) == 8388613) {
            startInset = width - this.paddingLeft - this.paddingRight - horizontalShadow;
         } else {
            startInset = this.paddingLeft;
         }

         // The same choice is made vertically. With BOTTOM gravity the bottom inset is paddingLeft
         // and the top takes the remainder.
         int bottomInset = (currentGravity & 0x50) == 80
               ? this.paddingLeft
               : height - this.paddingLeft - this.paddingRight - verticalShadow;

         int endInset;
         if ((currentGravity & 0x800005) == 8388613) {
            endInset = this.paddingLeft;
         } else {
            endInset = width - this.paddingLeft - this.paddingRight - horizontalShadow;
         }

         int topInset = (currentGravity & 0x50) == 80
               ? height - this.paddingLeft - this.paddingRight - verticalShadow
               : this.paddingLeft;

         int rightInset;
         // mirror start and end for right-to-left layouts
         if (ViewCompat.getLayoutDirection(card) == 1) {
            rightInset = startInset;
         } else {
            rightInset = endInset;
            endInset = startInset;
         }

         // Arguments are left, top, right, bottom. In left-to-right layouts left is the start
         // inset and right is the end inset; in right-to-left layouts the two are swapped.
         this.layerDrawable.setLayerInset(2, endInset, topInset, rightInset, bottomInset);
      }
   }

   /**
    * Shows or hides the content drawable. Without animation, alpha jumps to 255 or 0 and progress
    * to 1 or 0. With animation, any running animator is cancelled and a new one runs from the
    * current progress to the target.
    */
   public final void animateContentAlpha(boolean checked, boolean animate) {
      Drawable icon = this.contentDrawable;
      // Null content means there is nothing to change, so progress is left as it was.
      if (icon != null) {
         if (animate) {
            float target;
            float remaining;
            if (checked) {
               target = 1.0F;
            } else {
               target = 0.0F;
            }

            if (checked) {
               remaining = 1.0F - this.animationProgress;
            } else {
               remaining = this.animationProgress;
            }

            ValueAnimator previous = this.flipAnimator;
            if (previous != null) {
               // Cancelling first keeps two animators from driving the same progress at once.
               previous.cancel();
               this.flipAnimator = null;
            }

            this.flipAnimator = ValueAnimator.ofFloat(this.animationProgress, target);
            this.flipAnimator
               .addUpdateListener(
                  new RadioCheckListener(
                     this,
                     1
                  )
               );
            this.flipAnimator.setInterpolator(this.interpolator);
            int duration;
            if (checked) {
               duration = this.showDuration;
            } else {
               duration = this.hideDuration;
            }

            // The duration is scaled by the distance left. Checking at progress 0.4 with
            // showDuration 300 runs 300 * 0.6 = 180 ms; unchecking from 0.4 with hideDuration 300
            // runs 120 ms.
            this.flipAnimator.setDuration((long)((float)duration * remaining));
            this.flipAnimator.start();
         } else {
            int alpha;
            if (checked) {
               alpha = 255;
            } else {
               alpha = 0;
            }

            icon.setAlpha(alpha);
            float progress;
            if (checked) {
               progress = 1.0F;
            } else {
               progress = 0.0F;
            }

            this.animationProgress = progress;
         }
      }
   }

   /**
    * Installs a new content drawable, or the shared transparentDrawable when given null, and swaps
    * it into the layer stack if the stack already exists.
    */
   public final void setContentDrawable(Drawable drawable) {
      if (drawable != null) {
         // mutate gives the drawable its own state, so the tint and alpha set here do not spread
         // to other drawables built from the same resource.
         Drawable mutated = drawable.mutate();
         this.contentDrawable = mutated;
         DrawableCompat.setTintList(mutated, this.strokeColor);
         // Alpha is applied at once, without animation, so a newly set drawable does not fade in.
         this.animateContentAlpha(this.cardView.isChecked(), false);
      } else {
         this.contentDrawable = transparentDrawable;
      }

      LayerDrawable layers = this.layerDrawable;
      if (layers != null) {
         layers.setDrawableByLayerId(R.id.mtrl_card_checked_layer_id, this.contentDrawable);
      }
   }

   /**
    * Makes one shape appearance the source for every shape drawable: the background, the
    * foreground and, once it exists, the ripple mask.
    */
   public final void setShapeAppearance(ShapeAppearanceModel appearance) {
      this.shapeAppearance = appearance;
      MaterialShapeDrawable drawable = this.backgroundShape;
      drawable.setShapeAppearanceModel(appearance);
      // Compat shadow drawing is switched on only when the background is not a round rectangle.
      drawable.setShadowBitmapDrawingEnable(drawable.isRoundRect() ^ true);
      drawable = this.foregroundShape;
      if (drawable != null) {
         drawable.setShapeAppearanceModel(appearance);
      }

      drawable = this.rippleMask;
      if (drawable != null) {
         drawable.setShapeAppearanceModel(appearance);
      }
   }

   /**
    * True only when overlap prevention and compat padding are both on and the background is a
    * round rectangle. In that case the corner shadow size is added to the insets.
    */
   public final boolean shouldApplyCornerPadding() {
      MaterialCardView card = this.cardView;
      boolean result;
      if (card.getPreventCornerOverlap() && this.backgroundShape.isRoundRect() && card.getUseCompatPadding()) {
         result = true;
      } else {
         result = false;
      }

      return result;
   }

   /**
    * If the card itself is not clickable, this walks up through ancestors while each view
    * duplicates its parent's state, then reports whether the last view reached is clickable. The
    * walk stops at the first view that does not duplicate state or whose parent is not a View.
    */
   public final boolean isClickableCard() {
      View view = this.cardView;
      if (view.isClickable()) {
         return true;
      } else {
         // climb while the view mirrors its parent's pressed state
         for (; view.isDuplicateParentStateEnabled() && view.getParent() instanceof View; view = (View)view.getParent()) {
         }

         return view.isClickable();
      }
   }

   /**
    * Chooses the ripple layer stack for clickable cards and the plain foreground shape otherwise.
    * When the choice changes, an existing InsetDrawable foreground receives the new drawable and
    * keeps its insets; otherwise a new inset wrapper is made.
    */
   public final void updateForeground() {
      Drawable previous = this.foregroundDrawable;
      Drawable drawable;
      if (this.isClickableCard()) {
         drawable = this.getContentLayer();
      } else {
         drawable = this.foregroundShape;
      }

      this.foregroundDrawable = drawable;
      if (previous != drawable) {
         MaterialCardView card = this.cardView;
         if (card.getForeground() instanceof InsetDrawable) {
            ((InsetDrawable)card.getForeground()).setDrawable(drawable);
         } else {
            card.setForeground(this.createInsetDrawable(drawable));
         }
      }
   }

   /**
    * The shadow size counts when overlap prevention is on with a non-round background, or when
    * shouldApplyCornerPadding holds. A corner offset of (1 - cos45) times the card radius is
    * subtracted when overlap prevention and compat padding are both on. For a shadow of 4 and a
    * radius of 8 the offset is about 2.34, and the inset truncates to 1.
    */
   public final void updatePadding() {
      MaterialCardView card = this.cardView;
      boolean overlapWithoutRoundRect = card.getPreventCornerOverlap() && !this.backgroundShape.isRoundRect();
      float shadowPadding;
      if (!overlapWithoutRoundRect && !this.shouldApplyCornerPadding()) {
         shadowPadding = 0.0F;
      } else {
         shadowPadding = this.getMaxShadowSize();
      }

      float cornerOffset = 0.0F;
      if (card.getPreventCornerOverlap() && card.getUseCompatPadding()) {
         cornerOffset = (float)((1.0 - cos45) * (double)CardInternals.getCardViewRadius(card));
      }

      int inset = (int)(shadowPadding - cornerOffset);
      Rect bounds = this.contentBounds;
      // CardView's own content padding; it also recomputes the compat shadow padding.
      CardInternals.setAncestorContentPadding(card, bounds.left + inset, bounds.top + inset, bounds.right + inset, bounds.bottom + inset);
   }

   /**
    * Wraps the background shape in inset padding only while backgroundSet is false, and always
    * rewraps the current foreground drawable.
    */
   public final void updateBackground() {
      boolean alreadySet = this.backgroundSet;
      MaterialCardView card = this.cardView;
      if (!alreadySet) {
         CardInternals.setBackgroundInternal(card, this.createInsetDrawable(this.backgroundShape));
      }

      card.setForeground(this.createInsetDrawable(this.foregroundDrawable));
   }

   static {
      cos45 = Math.cos(Math.toRadians(45.0));
      boolean legacySdk;
      if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
         legacySdk = true;
      } else {
         legacySdk = false;
      }

      ColorDrawable drawable;
      if (legacySdk) {
         drawable = new ColorDrawable();
      } else {
         drawable = null;
      }

      transparentDrawable = drawable;
   }

   /**
    * Builds the background shape from the card's attributes and style, then copies its appearance
    * into a builder so a corner size attribute can override it. foregroundShape must be assigned
    * before setShapeAppearance runs, or that call would skip it.
    */
   public CardViewHelper(MaterialCardView cardView, AttributeSet attributes) {
      this.cardView = cardView;
      MaterialShapeDrawable background = new MaterialShapeDrawable(cardView.getContext(), attributes, R.attr.materialCardViewStyle, R.style.Widget_MaterialComponents_CardView);
      this.backgroundShape = background;
      background.initializeElevationOverlay(cardView.getContext());
      background.setShadowColor(Color.DKGRAY);
      ShapeAppearanceModel.Builder builder = background.getShapeAppearanceModel().toBuilder();
      TypedArray array = cardView.getContext().obtainStyledAttributes(attributes, androidx.cardview.R.styleable.CardView, R.attr.materialCardViewStyle, R.style.CardView);
      // When attribute index 3 is present, its dimension becomes the size of all four corners.
      // Otherwise the background's own corner sizes are kept.
      if (array.hasValue(3)) {
         float dimension = array.getDimension(3, 0.0F);
         builder.setTopLeftCornerSize(dimension);
         builder.setTopRightCornerSize(dimension);
         builder.setBottomRightCornerSize(dimension);
         builder.setBottomLeftCornerSize(dimension);
      }

      this.foregroundShape = new MaterialShapeDrawable();
      this.setShapeAppearance(builder.build());
      this.interpolator = MotionUtils.resolveThemeInterpolator(
         cardView.getContext(), R.attr.motionEasingLinearInterpolator, AnimationUtils.LINEAR_INTERPOLATOR
      );
      this.showDuration = MotionUtils.resolveThemeDuration(cardView.getContext(), R.attr.motionDurationShort2, 300);
      this.hideDuration = MotionUtils.resolveThemeDuration(cardView.getContext(), R.attr.motionDurationShort1, 300);
      // A TypedArray must be recycled after use, and here that happens only after the builder has
      // read from it.
      array.recycle();
   }
}
