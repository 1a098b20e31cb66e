/*
 * Keeps the video container in MatchesActivity sized to the hole drawn by the radar view,
 * recomputing it whenever the radar view is laid out.
 */
package com.pelverex.ai;

import android.view.View;
import android.view.ViewGroup;

import com.pelverex.ai.view.MatchRadarView;

/**
 * 雷达视图布局变化监听器 - 按雷达视图尺寸调整中心容器大小
 */
public final class MatchRadarLayoutListener implements View.OnLayoutChangeListener {
    public final MatchesActivity activity;

    public MatchRadarLayoutListener(MatchesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onLayoutChange(View v, int left, int top, int right, int bottom,
                                     int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (activity.videoContainer == null) return;
        // Before the first layout pass the width is 0, so the listener waits for a later call with
        // real dimensions.
        if (activity.radarView.getWidth() == 0) return;

        int width = activity.radarView.getWidth();
        int height = activity.radarView.getHeight();
        float holeRadius_dp = MatchRadarView.computeRadius(width, activity.getResources().getDisplayMetrics().density, height);
        // The radius from computeRadius is scaled by 0.86 and rounded; for example 200 gives 172,
        // which becomes both width and height.
        int holeDiameter = Math.round(holeRadius_dp * 0.86F);

        ViewGroup.LayoutParams lp = activity.videoContainer.getLayoutParams();
        if (lp == null) return;
        // Skipping an unchanged size avoids calling setLayoutParams, which would request another
        // layout and fire this listener again.
        if (lp.width == holeDiameter) return;
        lp.width = holeDiameter;
        lp.height = holeDiameter;
        activity.videoContainer.setLayoutParams(lp);
    }
}
