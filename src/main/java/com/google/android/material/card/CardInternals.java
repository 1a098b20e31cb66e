/*
 * Project helper (not part of Material): the package-private members of MaterialCardView that
 * app.card.CardViewHelper drives. Material keeps them package-private and has no public
 * counterpart (MaterialCardView's public setters pass through its own helper).
 */
package com.google.android.material.card;

import android.graphics.drawable.Drawable;

public final class CardInternals {

    private CardInternals() {
    }

    /** The corner radius CardView itself holds. */
    public static float getCardViewRadius(MaterialCardView card) {
        return card.getCardViewRadius();
    }

    /** CardView's own content padding, which also updates the compat shadow padding. */
    public static void setAncestorContentPadding(MaterialCardView card, int left, int top, int right, int bottom) {
        card.setAncestorContentPadding(left, top, right, bottom);
    }

    /** Sets the card's background without going through MaterialCardView's own helper. */
    public static void setBackgroundInternal(MaterialCardView card, Drawable drawable) {
        card.setBackgroundInternal(drawable);
    }
}
