/*
 * Click listener of the assistant chat's back and send buttons (owner and mode as
 * ChatClickListener takes them) and of the refund reason options (owner, action and view as
 * ImageClickListener takes them); the listener named does the work.
 */
package com.pelverex.ai;

import android.view.View;

public final class ViewClickListener implements View.OnClickListener {
    private final View.OnClickListener delegate;

    public ViewClickListener(YueyueChatActivity activity, int mode) {
        this.delegate = new ChatClickListener(activity, mode);
    }

    public ViewClickListener(Object host, int action, Object data) {
        this.delegate = new ImageClickListener(host, action, data);
    }

    @Override
    public void onClick(View view) {
        delegate.onClick(view);
    }
}
