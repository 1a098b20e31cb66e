/*
 * Click on an indexed item (e.g. the n-th star of a review): the same as ItemClickListener with
 * the given position, mode and target, which does the work.
 */
package com.pelverex.ai;

import android.view.View;

public final class IndexedClickListener implements View.OnClickListener {
    private final ItemClickListener delegate;

    public IndexedClickListener(int position, int mode, Object target) {
        this.delegate = new ItemClickListener(position, mode, target);
    }

    @Override
    public void onClick(View view) {
        delegate.onClick(view);
    }
}
