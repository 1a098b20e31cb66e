/*
 * The shape of a floating action button's background: a MaterialShapeDrawable that always
 * reports itself stateful, so the button's state changes reach its tint.
 */
package ui.fab;

import com.google.android.material.shape.MaterialShapeDrawable;
import com.google.android.material.shape.ShapeAppearanceModel;

public class TintShapeDrawable extends MaterialShapeDrawable {

    public TintShapeDrawable(ShapeAppearanceModel shapeAppearance) {
        super(shapeAppearance);
    }

    @Override
    public boolean isStateful() {
        return true;
    }
}
