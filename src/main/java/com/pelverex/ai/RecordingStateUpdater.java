/*
 * Applies a video recording start or stop to the VideoRecordActivity held as the dispatcher's
 * owner; mode 0 starts and any other value stops. Starting records the timestamp and schedules a
 * PeriodicTaskRunnable one second later. It keeps that runnable in pendingRunnable so that
 * stopping can cancel it.
 */
package com.pelverex.ai;

public final class RecordingStateUpdater implements Runnable {
    public final int mode;
    public final DeviceEventDispatcher holder;

    public RecordingStateUpdater(DeviceEventDispatcher holder, int mode) {
        this.mode = mode;
        this.holder = holder;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                // holder.owner must be a VideoRecordActivity, or the cast throws.
                VideoRecordActivity activity = (VideoRecordActivity) this.holder.owner;
                activity.infoText.setText("录像已开始");
                VideoRecordActivity.setRecording(activity, true);
                activity.timestamp = System.currentTimeMillis();
                PeriodicTaskRunnable runnable = new PeriodicTaskRunnable(activity, 12);
                activity.pendingRunnable = runnable;
                activity.handler.postDelayed(runnable, 1000L);
                break;
            }
            default: {
                VideoRecordActivity activity = (VideoRecordActivity) this.holder.owner;
                activity.infoText.setText("录像已停止");
                VideoRecordActivity.setRecording(activity, false);
                // The runnable is null if a stop runs before any start, in which case there is
                // nothing to remove.
                PeriodicTaskRunnable runnable = activity.pendingRunnable;
                if (runnable != null) {
                    activity.handler.removeCallbacks(runnable);
                    break;
                }
                break;
            }
        }
    }
}
