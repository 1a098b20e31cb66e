/*
 * Inset listener that keeps the base padding fixed and sets padding to base plus system-bar insets
 * on every dispatch. Because the padding is recomputed from the base each time, repeated
 * dispatches do not pile up. The insets are returned unconsumed, so child views still receive
 * them.
 */
package com.pelverex.ai.util;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

// 在基础内边距上叠加系统栏 insets
public final class WindowInsetsPadding implements OnApplyWindowInsetsListener {

    public final int paddingLeft;
    public final int paddingRight;
    public final int paddingTop;
    public final int paddingBottom;

    public WindowInsetsPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
    }
    @Override
    public WindowInsetsCompat onApplyWindowInsets(View v, WindowInsetsCompat insets) {
        Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        // Example: base top 16 with a 72px status bar gives top padding 88, and a later 0 inset
        // gives 16 again.
        v.setPadding(paddingLeft + bars.left,paddingTop + bars.top,paddingRight + bars.right, paddingBottom + bars.bottom);
        return insets;
    }
}
