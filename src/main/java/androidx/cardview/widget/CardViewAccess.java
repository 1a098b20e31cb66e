/*
 * Project helper (not part of cardview): reaches the CardView state that the card's own delegate
 * works on. shadowBounds is the card's shadow bounds, contentPadding its content padding, and
 * padCard pads the card view itself (View.setPadding, which CardView's public setPadding ignores)
 * through the card's delegate.
 */
package androidx.cardview.widget;

import android.graphics.Rect;

import java.lang.reflect.Field;

public final class CardViewAccess {

    private CardViewAccess() {
    }

    public static Rect shadowBounds(CardView card) {
        return card.mShadowBounds;
    }

    public static Rect contentPadding(CardView card) {
        return card.mContentPadding;
    }

    public static void padCard(CardView card, int left, int top, int right, int bottom) {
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
