/*
 * Finishes a summary request on the SimulSummaryCallback's activity: it clears summaryRequested,
 * posts a UI refresh, and calls showSummary only while currentTab is 2. The two variants differ
 * only in whether the refresh is posted before or after showSummary.
 */
package com.pelverex.ai;

public final class SummaryUpdateTask implements Runnable {
    public final int variant;
    public final SimulSummaryCallback owner;

    public SummaryUpdateTask(SimulSummaryCallback owner, int variant) {
        this.variant = variant;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (variant) {
            case 0: {
                SimulSummaryCallback cb = owner;
                SimultaneousSummaryActivity act = cb.activity;
                act.summaryRequested = false;
                SimultaneousSummaryActivity.postUiRefresh(act);
                if (act.currentTab == 2) {
                    act.showSummary();
                }
                break;
            }
            // Any variant other than 0 runs the same steps, but showSummary comes before
            // postUiRefresh instead of after it.
            default: {
                SimulSummaryCallback cb = owner;
                SimultaneousSummaryActivity act = cb.activity;
                act.summaryRequested = false;
                if (act.currentTab == 2) {
                    act.showSummary();
                }
                SimultaneousSummaryActivity.postUiRefresh(act);
                break;
            }
        }
    }
}
