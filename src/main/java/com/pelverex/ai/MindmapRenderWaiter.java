/*
 * Posted by CombinedResultActivity.captureMindmapWhenReady while the mind map page is not ready
 * yet: runs the check again with the next attempt number.
 */
package com.pelverex.ai;

public final class MindmapRenderWaiter implements Runnable {
    public final CombinedResultActivity activity;
    public final float scale;
    public final ImageResultCallback callback;
    public final int attempt;

    public MindmapRenderWaiter(CombinedResultActivity activity, float scale, ImageResultCallback callback, int attempt) {
        this.activity = activity;
        this.scale = scale;
        this.callback = callback;
        this.attempt = attempt;
    }

    @Override
    public final void run() {
        activity.captureMindmapWhenReady(scale, callback, attempt + 1);
    }
}
