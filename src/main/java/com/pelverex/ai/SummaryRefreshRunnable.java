/*
 * Clears mindMapRequested on the owner's SimultaneousSummaryActivity, posts a UI refresh and, when
 * currentTab is 3, shows the mind map. The kinds differ only in order: kind 0 posts the refresh
 * before showing the mind map, and any other kind shows it first.
 */
package com.pelverex.ai;

/**
 * 复位 SimultaneousSummaryActivity 的思维导图请求状态并刷新界面，kind 决定刷新顺序。
 */
public final class SummaryRefreshRunnable implements Runnable {
    public final int kind;
    public final SimulSummaryCallback owner;

    public SummaryRefreshRunnable(SimulSummaryCallback owner, int kind) {
        this.owner = owner;
        this.kind = kind;
    }

    @Override
    public void run() {
        SimulSummaryCallback owner = this.owner;
        int kind = this.kind;
        SimultaneousSummaryActivity activity;
        switch (kind) {
            case 0:
                activity = owner.activity;
                activity.mindMapRequested = false;
                SimultaneousSummaryActivity.postUiRefresh(activity);
                // Tab index 3 is the only tab on which the mind map is shown here.
                if (activity.currentTab == 3) {
                    activity.showMindMap();
                }
                break;
            default:
                activity = owner.activity;
                activity.mindMapRequested = false;
                if (activity.currentTab == 3) {
                    activity.showMindMap();
                }
                SimultaneousSummaryActivity.postUiRefresh(activity);
                break;
        }
    }
}
