/*
 * Captures a few theme-derived values and the display density once per Context, so callers read
 * plain final fields instead of resolving attributes again. ROUND_PADDING is Math.round(5.1) cast
 * to int, which is 5.
 */
package app.theme;

import android.content.Context;

import com.google.android.material.resources.MaterialAttributes;
import com.pelverex.ai.R;

/**
 * 主题配置：从主题属性解析通用值
 */
public final class ThemeAttributes {
    /** 5.1 四舍五入后的整数 */
    public static final int ROUND_PADDING = (int) Math.round(5.1d);

    public final boolean featureEnabled;
    public final int itemSpacing;
    public final int cornerRadius;
    public final int iconSize;
    public final float density;

    public ThemeAttributes(Context ctx) {
        this.featureEnabled = MaterialAttributes.resolveBoolean(ctx, R.attr.featureBooleanFlag, false);
        this.itemSpacing    = MaterialAttributes.resolveInteger(ctx, R.attr.itemAccentColor, 0);
        this.cornerRadius   = MaterialAttributes.resolveInteger(ctx, R.attr.itemBackgroundStyle, 0);
        this.iconSize       = MaterialAttributes.resolveInteger(ctx, R.attr.iconDrawableRes, 0);
        // Density is the dp-to-pixel scale; at 2.0, 10 dp is 20 px.
        this.density        = ctx.getResources().getDisplayMetrics().density;
    }
}
