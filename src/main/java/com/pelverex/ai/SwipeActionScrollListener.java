/*
 * Closes whichever swipe row is open as soon as the attached RecyclerView leaves the idle state.
 * The open row comes from the static SwipeActionLayout.activeLayout, so one listener works for any
 * list. Both modes run identical code.
 */
package com.pelverex.ai;

import androidx.recyclerview.widget.RecyclerView;

import com.pelverex.ai.view.SwipeActionLayout;

/* 滑动操作列表的滚动监听器 */
public final class SwipeActionScrollListener extends RecyclerView.OnScrollListener {
    public final int mode;

    public SwipeActionScrollListener(int i) {
        this.mode = i;
    }

    // 列表开始滚动时收起已展开的滑动项
    private void closeOpenItem(RecyclerView recyclerView, int i) {
        // State 0 is SCROLL_STATE_IDLE, so dragging or settling closes the row while coming to
        // rest does nothing. A null activeLayout means no row is open.
        if (i != 0) {
            SwipeActionLayout swipeActionLayout = SwipeActionLayout.activeLayout;
            if (swipeActionLayout != null) {
                swipeActionLayout.close();
            }
        }
    }

    private void closeOpenItemDefault(RecyclerView recyclerView, int i) {
        if (i != 0) {
            SwipeActionLayout swipeActionLayout = SwipeActionLayout.activeLayout;
            if (swipeActionLayout != null) {
                swipeActionLayout.close();
            }
        }
    }

    @Override
    public final void onScrollStateChanged(RecyclerView recyclerView, int i) {
        switch (this.mode) {
            case 0:
                closeOpenItem(recyclerView, i);
                return;
            default:
                closeOpenItemDefault(recyclerView, i);
                return;
        }
    }
}
