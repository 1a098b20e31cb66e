/*
 * Project page-change callback (not part of viewpager2): moves the dot indicator of the pager it
 * is registered on. Mode 1 is the AIShopActivity banner, mode 2 the ProductDetailActivity
 * carousel, whose adapter repeats its real items, so the position is taken modulo their count.
 */
package androidx.viewpager2.widget;

import android.view.View;
import android.view.ViewGroup;

import com.pelverex.ai.AIShopActivity;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.R;

public final class DotIndicatorPageCallback extends ViewPager2.OnPageChangeCallback {
    public final Object owner;
    public final int mode;

    public DotIndicatorPageCallback(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public final void onPageSelected(int position) {
        switch (mode) {
            case 1: {
                AIShopActivity activity = (AIShopActivity) owner;
                ViewGroup dots = activity.indicatorLayout;
                if (dots == null) return;
                int count = dots.getChildCount();
                for (int i = 0; i < count; i++) {
                    View dot = dots.getChildAt(i);
                    dot.setBackgroundResource(i == position % count ? R.drawable.dot_active : R.drawable.dot_inactive);
                }
                return;
            }
            default: {
                ProductDetailActivity activity = (ProductDetailActivity) owner;
                int realCount = activity.carouselAdapter == null ? 0 : activity.carouselAdapter.getRealCount();
                activity.updateIndicators(realCount <= 0 ? 0 : position % realCount);
                return;
            }
        }
    }
}
