/*
 * The RecyclerView inside a ViewPager2; k0 scrolls smoothly to a page.
 */
package androidx.viewpager2.widget;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

public class l_2 extends RecyclerView {
    public l_2(Context context) {
        super(context);
    }

    public final void k0(int position) {
        smoothScrollToPosition(position);
    }
}
