/*
 * Card background: a rounded rectangle of one colour, inset from its bounds by the card's padding
 * when compat padding is used.
 */
package card;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Draws one rounded rectangle into boundsF with the paint's colour, and updateBounds derives that
 * rectangle from the drawable's bounds each time they change. When insetForPadding is set, the
 * bounds shrink by CardMath's padding for the current padding and radius, and insetForRadius
 * decides whether that padding includes the corner part. Changing radius, padding or either flag
 * only reaches the drawing at the next updateBounds call.
 */
public class CardDrawable extends Drawable {
    public float radius;
    public float padding;
    public boolean insetForPadding;
    public boolean insetForRadius = true;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    public final RectF boundsF = new RectF();
    public final Rect boundsI = new Rect();

    public CardDrawable(int color, float radius) {
        this.radius = radius;
        this.paint.setColor(color);
    }

    /**
     * A null bounds means the drawable's current bounds.
     */
    public void updateBounds(Rect bounds) {
        if (bounds == null) {
            bounds = getBounds();
        }
        boundsF.set(bounds.left, bounds.top, bounds.right, bounds.bottom);
        boundsI.set(bounds);
        if (insetForPadding) {
            // With padding 4, radius 8 and insetForRadius set, the vertical inset is 4·1.5 +
            // (1−cos45°)·8 ≈ 8.34 and the horizontal inset is ≈ 6.34.
            float vInset = CardMath.verticalPadding(padding, radius, insetForRadius);
            float hInset = CardMath.horizontalPadding(padding, radius, insetForRadius);
            // Rounding up (9 and 7 in that example) keeps the inset at least the computed padding,
            // and copying boundsI back into boundsF keeps the two rectangles equal.
            boundsI.inset((int) Math.ceil(hInset), (int) Math.ceil(vInset));
            boundsF.set(boundsI);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updateBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawRoundRect(boundsF, radius, radius, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        // The result is translucent whatever the colour's alpha is.
        return PixelFormat.TRANSLUCENT;
    }
}
