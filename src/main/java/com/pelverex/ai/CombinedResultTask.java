/*
 * Runnable that ends a share preparation on the CombinedResultActivity held in the callback's
 * secondary field, by clearing isSharePreparing and refreshing the views. Every nonzero mode also
 * re-renders the mind map web view first when viewMode is 3.
 */
package com.pelverex.ai;

import app.dispatch2.MultiCallback;

public final class CombinedResultTask implements Runnable {
    public final int mode;

    public CombinedResultTask(MultiCallback callback, int mode) {
        this.mode = mode;
        this.owner = callback;
    }
    public final MultiCallback owner;
    @Override
    public void run() {
        switch (mode) {
            case 0 -> {
                ((CombinedResultActivity)owner.secondary).isSharePreparing = false;
                ((CombinedResultActivity)owner.secondary).refreshViews();
            }
            default -> {
                ((CombinedResultActivity)owner.secondary).isSharePreparing = false;
                // Rendering comes before refreshViews; mode 0 skips it whatever viewMode is.
                if (((CombinedResultActivity)owner.secondary).viewMode == 3) {
                    ((CombinedResultActivity)owner.secondary).renderMindmapWebView();
                }
                ((CombinedResultActivity)owner.secondary).refreshViews();
            }
        }
    }
}
