/*
 * Project helper (not part of cardview): reaches the CardView state that the card's own delegate
 * works on. d is the card's shadow bounds, c its content padding, and a pads the card view itself
 * (View.setPadding, which CardView's public setPadding ignores) through the card's delegate.
 */
package androidx.cardview.widget;

import android.graphics.Rect;

import java.lang.reflect.Field;

public final class a_2 {

    private a_2() {
    }

    public static Rect d(CardView card) {
        return card.mShadowBounds;
    }

    public static Rect c(CardView card) {
        return card.mContentPadding;
    }

    public static void a(CardView card, int left, int top, int right, int bottom) {
        // The delegate adds the content padding to the shadow padding it is given, so the content
        // padding is taken off first; the view ends up padded by exactly left, top, right, bottom.
        Rect content = card.mContentPadding;
        try {
            Field field = CardView.class.getDeclaredField("mCardViewDelegate");
            field.setAccessible(true);
            CardViewDelegate delegate = (CardViewDelegate) field.get(card);
            delegate.setShadowPadding(left - content.left, top - content.top, right - content.right, bottom - content.bottom);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
