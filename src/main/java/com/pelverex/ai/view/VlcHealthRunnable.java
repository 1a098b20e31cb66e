/*
 * Runnable for VlcVideoFragment. Action 0 starts the default stream once. Any other action is a
 * stream health check that reschedules itself.
 */
package com.pelverex.ai.view;

import android.util.Log;

import androidx.recyclerview.widget.TextHelpers;

import com.pelverex.ai.service.LiveStreamLogger;

import app.audio.ui.VlcVideoFragment;

public final class VlcHealthRunnable implements Runnable {
    public final int action;
    public final VlcVideoFragment player;

    public VlcHealthRunnable(VlcVideoFragment player, int action) {
        this.action = action;
        this.player = player;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                this.player.playRtspVideo("rtsp://192.168.96.1/live", false);
                Log.d("DraggableComponent", "语音控制：开始播放默认AP视频流");
                return;
            default:
                VlcVideoFragment vlcVideoFragment = this.player;
                // The check chain ends once the view is gone or a stop was requested, because only
                // this branch reposts the runnable.
                if (vlcVideoFragment.isViewAlive() && !vlcVideoFragment.stopRequested) {
                    // With no player or an empty URL nothing is checked, but the runnable is still
                    // reposted. Later checks therefore pick up a player created afterwards.
                    if (vlcVideoFragment.mediaPlayer != null && !vlcVideoFragment.streamUrl.isEmpty()) {
                        try {
                            // Recovery is attempted only while the retry limit has not been
                            // reached. An exception from isPlaying is logged and the loop keeps
                            // running.
                            if (!vlcVideoFragment.mediaPlayer.isPlaying() && !vlcVideoFragment.maxRetriesReached) {
                                Log.w("VLCVideoFragment", "流健康检查：播放器未在播放，尝试恢复");
                                LiveStreamLogger.getInstance().logRecovery("健康检查", "播放器未在播放");
                                vlcVideoFragment.scheduleReconnect();
                            }
                        } catch (Exception e) {
                            TextHelpers.m(e, new StringBuilder("流健康检查异常: "), "VLCVideoFragment");
                        }
                    }
                    // Re-check the stream every 15 seconds while the view is alive
                    vlcVideoFragment.mainHandler.postDelayed(this, 15000);
                    return;
                }
                return;
        }
    }
}
