/*
 * Runnable posted from a NetworkStateCallback whose target is a VlcVideoFragment. Type 0 replays
 * streamUrl when the network returns; any other type handles a lost network by setting
 * maxRetriesReached and calling scheduleReconnect. Both skip the work if the view is gone or the
 * user stopped.
 */
package app.audio.ui;

import com.pelverex.ai.NetworkStateCallback;

public final class NetworkRecoveryTask implements Runnable {
    public final NetworkStateCallback owner;
    public final int taskType;

    public NetworkRecoveryTask(NetworkStateCallback callback, int i) {
        this.taskType = i;
        this.owner = callback;
    }

    @Override
    public final void run() {
        VlcVideoFragment fragment;
        switch (taskType) {
            case 0:
                // The cast throws ClassCastException if target holds anything other than a
                // VlcVideoFragment.
                fragment = (VlcVideoFragment) owner.target;
                if (fragment.isViewAlive() && !fragment.stopRequested) {
                    android.util.Log.i("VLCVideoFragment", "网络恢复后自动重连直播流");
                    fragment.playRtspVideo(fragment.streamUrl, false);
                }
                return;
            default:
                fragment = (VlcVideoFragment) owner.target;
                if (fragment.isViewAlive() && !fragment.stopRequested) {
                    android.util.Log.w("VLCVideoFragment", "网络丢失后尝试自动重连");
                    fragment.maxRetriesReached = true;
                    fragment.scheduleReconnect();
                }
                return;
        }
    }
}
