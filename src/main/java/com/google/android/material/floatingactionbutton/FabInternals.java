/*
 * Project helper (not part of Material): the package-private members of FloatingActionButton and
 * of Material's BorderDrawable that ui.fab.RippleFabBackground drives. Material keeps them
 * package-private and has no public counterpart.
 */
package com.google.android.material.floatingactionbutton;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;

import com.google.android.material.shape.ShapeAppearanceModel;

public final class FabInternals {

    private FabInternals() {
    }

    /** The button's size in pixels, as its size mode or custom size resolves. */
    public static int getSizeDimension(FloatingActionButton button) {
        return button.getSizeDimension();
    }

    /** Material's border ring of a button background, in the given shape. */
    public static Drawable createBorderDrawable(ShapeAppearanceModel shapeAppearance) {
        return new BorderDrawable(shapeAppearance);
    }

    /** The four colours of the border's top and bottom gradient. */
    public static void setGradientColors(Drawable border, int topOuterColor, int topInnerColor, int bottomOuterColor, int bottomInnerColor) {
        ((BorderDrawable) border).setGradientColors(topOuterColor, topInnerColor, bottomOuterColor, bottomInnerColor);
    }

    /** The border's width; its stroke is drawn a third wider. */
    public static void setBorderWidth(Drawable border, float width) {
        ((BorderDrawable) border).setBorderWidth(width);
    }

    /** The tint the border takes for its current state. */
    public static void setBorderTint(Drawable border, ColorStateList tint) {
        ((BorderDrawable) border).setBorderTint(tint);
    }
}
