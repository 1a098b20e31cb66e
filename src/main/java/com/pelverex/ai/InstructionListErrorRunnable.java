/*
 * Shows the error state of the instruction list screen, reaching the activity through the
 * callback's activity field. Action 0 handles a network failure by filling in fallback items. Any
 * other action handles a parse failure by hiding the progress view and showing the empty-text
 * view. Both branches end with a Toast.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

public final class InstructionListErrorRunnable implements Runnable {
    public final int action;
    public final InstructionListCallback callback;

    public InstructionListErrorRunnable(InstructionListCallback instructionListCallback, int i) {
        this.action = i;
        this.callback = instructionListCallback;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                InstructionListCallback instructionListCallback = this.callback;
                InstructionListActivity instructionListActivity = instructionListCallback.activity;
                // On a network error the list is filled with fallback items rather than left
                // empty.
                instructionListActivity.showEmptyOrLocalItems();
                Toast.makeText(instructionListActivity, "网络异常，请检查网络后重试", Toast.LENGTH_SHORT).show();
                return;
            default:
                InstructionListCallback instructionListCallback2 = this.callback;
                InstructionListActivity instructionListActivity2 = instructionListCallback2.activity;
                // Parse failures get no fallback items. The loading view is hidden first, then the
                // empty view is made visible.
                instructionListActivity2.progressLoading.setVisibility(View.GONE);
                instructionListActivity2.tvEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(instructionListActivity2, "数据解析失败，请稍后重试", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
