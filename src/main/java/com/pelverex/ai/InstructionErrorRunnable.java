/*
 * Reports a failed instruction-detail request on InstructionListActivity. Every kind hides the
 * progress indicator and shows a short toast; kind only picks the message: 0 network, 1 server
 * error, 2 fetch failed, and any other value parse failed.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

public final class InstructionErrorRunnable implements Runnable {
    public final int kind;
    /**
     * The activity is read from holder when run executes, not at construction.
     */
    public final InstructionDetailCallback holder;

    public InstructionErrorRunnable(InstructionDetailCallback holder, int kind) {
        this.kind = kind;
        this.holder = holder;
    }

    @Override
    public void run() {
        // Each branch changes view visibility and creates a Toast, so run has to execute on the UI
        // thread, for example through runOnUiThread or a main-thread Handler.
        switch (kind) {
            case 0: {
                InstructionListActivity activity = holder.activity;
                activity.progressLoading.setVisibility(View.GONE);
                Toast.makeText(activity, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                break;
            }
            case 1: {
                InstructionListActivity activity = holder.activity;
                activity.progressLoading.setVisibility(View.GONE);
                Toast.makeText(activity, "服务器返回错误", Toast.LENGTH_SHORT).show();
                break;
            }
            case 2: {
                InstructionListActivity activity = holder.activity;
                activity.progressLoading.setVisibility(View.GONE);
                Toast.makeText(activity, "获取详情失败", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                InstructionListActivity activity = holder.activity;
                activity.progressLoading.setVisibility(View.GONE);
                Toast.makeText(activity, "解析详情失败", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
