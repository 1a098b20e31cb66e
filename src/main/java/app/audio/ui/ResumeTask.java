/*
 * Runnable posted for a VlcVideoFragment, with taskType choosing the job: 0 and 1 restart the
 * stream from streamUrl, 2 switches the preview on and connects, 3 shows a toast, and any other
 * value connects directly. Cases 0 to 2 first check isViewAlive, because the task may run after
 * the view is gone.
 */
package app.audio.ui;

public final class ResumeTask implements Runnable {
    public final VlcVideoFragment owner;
    public final int taskType;

    public ResumeTask(VlcVideoFragment fragment, int i) {
        this.taskType = i;
        this.owner = fragment;
    }

    @Override
    public final void run() {
        switch (taskType) {
            case 0: {
                VlcVideoFragment fragment = owner;
                if (!fragment.isViewAlive()) {
                    android.util.Log.d("VLCVideoFragment", "Fragment已销毁，跳过冻结恢复重播");
                } else if (fragment.mediaPlayer != null && !fragment.streamUrl.isEmpty()) {
                    fragment.playRtspVideo(fragment.streamUrl, true);
                    android.util.Log.d("VLCVideoFragment", "冻结恢复：已重新启动播放");
                }
                return;
            }
            case 1: {
                VlcVideoFragment fragment = owner;
                if (!fragment.isViewAlive()) {
                    android.util.Log.d("VLCVideoFragment", "Fragment已销毁，跳过缓存调整后的重播任务");
                } else if (fragment.mediaPlayer != null && !fragment.streamUrl.isEmpty() && !fragment.stopRequested) {
                    fragment.playRtspVideo(fragment.streamUrl, false);
                }
                return;
            }
            case 2: {
                VlcVideoFragment fragment = owner;
                if (!fragment.isViewAlive()) {
                    android.util.Log.d("VLCVideoFragment", "Fragment已销毁，跳过自动激活预览");
                } else if (fragment.previewSwitch != null && fragment.isAdded()) {
                    // Checking the switch with its listener detached keeps onCheckedChanged from
                    // calling connectViaWifiAp as well, so the explicit call below connects
                    // exactly once.
                    fragment.previewSwitch.setOnCheckedChangeListener(null);
                    fragment.previewSwitch.setChecked(true);
                    // The listener is put back as type 1, whose unchecked path also notifies the
                    // BLE manager and asks for the battery level.
                    fragment.previewSwitch.setOnCheckedChangeListener(new PreviewSwitchListener(fragment, 1));
                    android.util.Log.d("VLCVideoFragment", "手动触发视频预览功能，状态: true");
                    fragment.connectViaWifiAp();
                    android.util.Log.d("VLCVideoFragment", "自动激活视频预览开关成功");
                } else {
                    android.util.Log.e("VLCVideoFragment", "无法自动激活视频预览：UI控件未就绪");
                }
                return;
            }
            case 3:
                // A duration of 0 is Toast.LENGTH_SHORT.
                android.widget.Toast.makeText(owner.getContext(), "无法连接到主活动", android.widget.Toast.LENGTH_SHORT).show();
                return;
            default:
                owner.connectViaWifiAp();
                return;
        }
    }
}
