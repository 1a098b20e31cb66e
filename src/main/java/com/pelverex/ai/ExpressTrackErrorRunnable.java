/*
 * Shows one of three error messages on the ExpressTrackActivity held by a RefundQueryHolder: kind
 * 0 for a failed query, kind 1 for a parse failure, and any other kind for a network error. Every
 * branch casts owner.target to ExpressTrackActivity, so the holder's target must be that activity
 * or run throws ClassCastException.
 */
package com.pelverex.ai;

import com.pelverex.ai.RefundQueryHolder;

public final class ExpressTrackErrorRunnable implements Runnable {
    public final RefundQueryHolder owner;
    public final int kind;

    public ExpressTrackErrorRunnable(RefundQueryHolder owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        RefundQueryHolder owner = this.owner;
        switch (kind) {
            case 0: {
                com.pelverex.ai.ExpressTrackActivity activity = ((com.pelverex.ai.ExpressTrackActivity) owner.target);
                activity.showError("查询失败，请稍后重试");
                return;
            }
            case 1: {
                com.pelverex.ai.ExpressTrackActivity activity = ((com.pelverex.ai.ExpressTrackActivity) owner.target);
                activity.showError("数据解析失败");
                return;
            }
            default: {
                com.pelverex.ai.ExpressTrackActivity activity = ((com.pelverex.ai.ExpressTrackActivity) owner.target);
                activity.showError("网络异常，请稍后重试");
                return;
            }
        }
    }
}
