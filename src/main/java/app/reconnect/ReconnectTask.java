/*
 * Delayed reconnect posted by VlcVideoFragment.scheduleReconnect; delay is the backoff it was
 * posted with, type 5 restarts the stream. Nothing happens once the view is gone, the user has
 * stopped, or the retry limit was reached in the meantime.
 */
package app.reconnect;

import android.util.Log;

import com.pelverex.ai.service.LiveStreamLogger;

import app.audio.ui.VlcVideoFragment;

public final class ReconnectTask implements Runnable {
    public final VlcVideoFragment fragment;
    public final long delay;
    public final int type;

    public ReconnectTask(VlcVideoFragment fragment, long delay, int type) {
        this.fragment = fragment;
        this.delay = delay;
        this.type = type;
    }

    @Override
    public final void run() {
        switch (this.type) {
            default:
                VlcVideoFragment fragment = this.fragment;
                if (!fragment.isViewAlive() || fragment.stopRequested || fragment.maxRetriesReached || fragment.streamUrl.isEmpty()) {
                    Log.d("VLCVideoFragment", "Fragment已销毁或已停止，跳过自动重连");
                    return;
                }
                Log.i("VLCVideoFragment", "执行自动重连 #" + fragment.reconnectAttempts + "，延迟: " + this.delay + "ms");
                LiveStreamLogger.getInstance().logRecovery("执行重连", "#" + fragment.reconnectAttempts);
                fragment.playRtspVideo(fragment.streamUrl, false);
                return;
        }
    }
}
