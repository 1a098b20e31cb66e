/*
 * Project click listener (not part of Material): the job is fixed by the constructor used. The
 * (activity, post) form puts the caret in the post detail screen's reply box and opens the
 * keyboard; kind 4 expands a product row's count editor (hides the "x N" label, shows the control
 * bar); kind 5 retries loading the comments of a post detail list after a failure.
 */
package com.google.android.material.datepicker;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.model.Post;

import app.adapter.CenteredWordViewHolder;
import app.adapter.ProductViewHolder;

public final class ListRowClickListener implements View.OnClickListener {
    public final int kind;
    public final Object target;
    public final Object payload;

    public ListRowClickListener(PostDetailActivity activity, Post post) {
        this.kind = 0;
        this.target = activity;
        this.payload = post;
    }

    public ListRowClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
        this.payload = null;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0: {
                PostDetailActivity activity = (PostDetailActivity) this.target;
                if (activity.replyInput != null) {
                    activity.replyInput.requestFocus();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.showSoftInput(activity.replyInput, InputMethodManager.SHOW_IMPLICIT);
                    }
                }
                return;
            }
            case 4: {
                ProductViewHolder holder = (ProductViewHolder) this.target;
                holder.countLabel.setVisibility(View.GONE);
                holder.controlBar.setVisibility(View.VISIBLE);
                return;
            }
            default: {
                CenteredWordViewHolder holder = (CenteredWordViewHolder) this.target;
                holder.adapter.activity.loadComments(false);
                return;
            }
        }
    }
}
