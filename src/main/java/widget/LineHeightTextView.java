/*
 * A text view that, on each setTextAppearance call, also applies the line height defined in that
 * text appearance. It does so when the theme's textAppearanceLineHeightEnabled flag is true or
 * unset, using resolveDimensionPixelSize to read the value.
 */
package widget;

import com.pelverex.ai.R;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;

import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.resources.MaterialAttributes;

public final class LineHeightTextView extends AppCompatTextView {
    // Reads the first available dimension among the given indices, following theme attribute references.
    public static int resolveDimensionPixelSize(Context context, TypedArray attributes, int... indices) {
        int count = indices.length;
        int res = -1;
        // Tries the indices in order and stops at the first non-negative size. No indices, or no
        // usable value, leaves -1. Type 2 is TYPE_ATTRIBUTE, whose data is an attribute id looked
        // up in the context's theme. That temporary array is recycled right after it is read.
        for (int index = 0; index < count && res < 0; index++) {
            int attrIndex = indices[index];
            TypedValue typedValue = new TypedValue();
            if (attributes.getValue(attrIndex, typedValue) && typedValue.type == 2) {
                TypedArray themeAttributes = context.getTheme().obtainStyledAttributes(new int[]{typedValue.data});
                res = themeAttributes.getDimensionPixelSize(0, -1);
                themeAttributes.recycle();
            } else {
                res = attributes.getDimensionPixelSize(attrIndex, -1);
            }
        }
        return res;
    }

    @Override
    public final void setTextAppearance(Context context, int resId) {
        super.setTextAppearance(context, resId);
        if (MaterialAttributes.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray appearance = context.getTheme().obtainStyledAttributes(resId, com.google.android.material.R.styleable.MaterialTextAppearance);
            // Two indices of the MaterialTextAppearance styleable are tried in turn. A negative
            // result means the appearance gives no line height, so the current one is kept.
            int lineHeight = resolveDimensionPixelSize(getContext(), appearance, 1, 2);
            appearance.recycle();
            if (lineHeight >= 0) {
                setLineHeight(lineHeight);
            }
        }
    }

    public LineHeightTextView(Context context, AttributeSet set, int defStyleAttr) {
        super(context, set, defStyleAttr);
    }
}
