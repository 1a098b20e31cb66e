/*
 * Click listener of dialog buttons, chips and images; host, action and data are those of
 * ImageClickListener, which does the work.
 */
package com.pelverex.ai;

import android.view.View;

public final class ActionClickListener4 implements View.OnClickListener {
    private final ImageClickListener delegate;

    public ActionClickListener4(Object host, int action, Object data) {
        this.delegate = new ImageClickListener(host, action, data);
    }

    @Override
    public void onClick(View view) {
        delegate.onClick(view);
    }
}
