/*
 * Tint of a drawable: its colour list and blend mode, each with a flag telling whether it is set.
 */
package app.shared;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;

public class TintList {
    public ColorStateList tintList;
    public PorterDuff.Mode tintMode;
    public boolean hasTintList;
    public boolean hasTintMode;
}
