/*
 * Restores the submit button after a failed logistics query on the refund detail screen: the view
 * is relabelled and re-enabled, and a toast names the query that failed. Kind HANDLER_QUERY_FAILED
 * reports a logistics query failure, and every other kind reports a tracking number failure.
 * holder.target is cast to RefundDetailActivity and used as the toast context.
 */
package com.pelverex.ai;

import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.RefundQueryHolder;

/**
 * 物流查询失败时恢复提交按钮并提示失败原因。
 */
public final class RefundQueryFailureTask implements Runnable {
    static final int HANDLER_QUERY_FAILED = 0;
    static final int HANDLER_NUMBER_QUERY_FAILED = 1;

    public final int kind;

    public final RefundQueryHolder holder;
    /**
     * The button to restore; it must be non-null, because both handlers call methods on it.
     */
    public final TextView view;

    public RefundQueryFailureTask(RefundQueryHolder holder, TextView view, int kind) {
        this.kind = kind;
        this.holder = holder;
        this.view = view;
    }

    @Override
    public void run() {
        switch (kind) {
            case HANDLER_QUERY_FAILED:
                onQueryFailed(view);
                break;
            default:
                onNumberQueryFailed(view);
                break;
        }
    }

    void onQueryFailed(TextView view) {
        view.setText("提交");
        // Re-enabling lets the user submit again after the failure.
        view.setEnabled(true);
        // The cast throws ClassCastException if holder.target is not a RefundDetailActivity.
        Toast.makeText((RefundDetailActivity) holder.target, "查询物流失败", Toast.LENGTH_SHORT).show();
    }

    void onNumberQueryFailed(TextView view) {
        view.setText("提交");
        view.setEnabled(true);
        Toast.makeText((RefundDetailActivity) holder.target, "单号查询失败", Toast.LENGTH_SHORT).show();
    }
}
