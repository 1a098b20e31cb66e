/*
 * Drawing objects the text spans of this package take at construction: an anti-aliased Paint, a
 * Rect and a RectF. Most spans reset the paint from the base paint before they draw.
 */
package app.text.span;

import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

public final class BannerItem {
    public static final Paint sharedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public static final Rect sharedRect = new Rect();
    public static final RectF sharedRectF = new RectF();

    private BannerItem() {
    }
}
