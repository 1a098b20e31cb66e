/*
 * A single Runnable that performs one of five posted actions, chosen by the kind fixed at
 * construction: relaying a progress value, setting a camera display orientation, notifying a
 * copied callback list, forwarding a position to the RecyclerView target, or running a self-rescheduling
 * status poll for RecorderActivity. Each branch casts target to the type its kind expects, so kind
 * and target must match. value is the only mutable state, and only the poll kind changes it, using
 * it as a tick counter across runs.
 */
package app.room;

import android.util.Log;

import app.dispatch.TaskDispatcher;
import app.log.CompositeLogger;
import L4.ComponentHolder;
import AppLog.AppLogger;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.RecorderDeviceManager;
import app.dispatch2.ProgressCallback;
import scan.CameraDevice;

import java.util.ArrayList;
import java.util.List;

public final class MultiTask implements Runnable {

    public final int kind;
    public final Object target;

    public int value;

    /**
     * General constructor, and the only way to build kinds 0 and 1; a target whose type does not
     * fit kind makes run throw ClassCastException.
     */
    public MultiTask(int value, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    /**
     * Poll task; value starts at 0 and counts ticks between the extra commands.
     */
    public MultiTask(RecorderActivity activity) {
        this.kind = 4;
        this.target = activity;
        this.value = 0;
    }

    public MultiTask(int position, androidx.recyclerview.widget.RecyclerView viewPager2Fragment) {
        this.kind = 3;
        this.value = position;
        this.target = viewPager2Fragment;
    }

    public MultiTask(List<androidx.emoji2.text.MetadataLoadCallback> initCallbacks, int metadataLoadStrategy, Throwable throwable) {
        this.kind = 2;
        androidx.core.util.Preconditions.checkNotNull(initCallbacks, "initCallbacks cannot be null");
        // The list is copied, so later changes to the caller's list do not alter which callbacks
        // this task notifies.
        this.target = new ArrayList<>(initCallbacks);
        this.value = metadataLoadStrategy;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                // The dispatcher's target is read when the task runs and may be null, in which
                // case the progress value is dropped.
                ProgressCallback repo = (ProgressCallback) ((TaskDispatcher) target).target;
                if (repo != null) repo.onProgress(value);
                break;
            }

            case 1: {
                int angle = value;
                ComponentHolder m = (ComponentHolder) target;
                // A RuntimeException from the camera is logged with the angle instead of escaping
                // run.
                try {
                    ((CameraDevice) m.primary).setDisplayOrientation(angle);
                } catch (RuntimeException e) {
                    ((CompositeLogger) m.quaternary).log(
                            AppLogger.buildMessage(angle, "Failed to perform cameraDevice.setDisplayOrientation(", ") e: ")
                                    .append(e.getMessage())
                                    .toString()
                    );
                }
                break;
            }

            case 2: {
                ArrayList<androidx.emoji2.text.MetadataLoadCallback> callbacks = (ArrayList<androidx.emoji2.text.MetadataLoadCallback>) target;
                int n = callbacks.size();
                // value 1 calls onLoaded() on every callback; any other value calls onFailed().
                if (value != 1) {
                    for (int i = 0; i < n; i++) {
                        callbacks.get(i).onFailed();
                    }
                } else {
                    for (int i = 0; i < n; i++) {
                        callbacks.get(i).onLoaded();
                    }
                }
                break;
            }

            case 3: {
                ((androidx.recyclerview.widget.RecyclerView) target).smoothScrollToPosition(value);
                break;
            }

            // Every path reposts this same instance after 2000 ms, so polling continues until its
            // callbacks are removed from statusHandler.
            default: { // case 4
                RecorderActivity activity = (RecorderActivity) target;
                if (activity.isRecording) {
                    Log.d("RecorderActivity", "录音中，跳过状态查询定时器");
                    activity.statusHandler.postDelayed(this, 2000L);
                    break;
                }
                RecorderDeviceManager deviceManager = App.getInstance().getRecorderDeviceManager();
                if (deviceManager == null || !deviceManager.downloading) {
                    if (activity.isListVisible) {
                        if (deviceManager != null) {
                            deviceManager.sendCommand((byte) 15, null);
                            // Example: starting at 0, the 15th sent command 15 raises value to 15,
                            // which sends 14 and 11 and resets value to 0; ticks while recording,
                            // downloading, hidden or disconnected are not counted.
                            value++;
                            // every 15th tick, also send commands 14 and 11
                            if (value >= 15) {
                                value = 0;
                                deviceManager.sendCommand((byte) 14, null);
                                // A failure sending command 11 is swallowed, so the repost below
                                // still happens.
                                try { deviceManager.sendCommand((byte) 11, null); } catch (Exception ignored) {}
                            }
                        } else {
                            Log.d("RecorderActivity", "录音笔设备未连接，跳过状态查询");
                        }
                    }
                    activity.statusHandler.postDelayed(this, 2000L);
                    break;
                }
                Log.d("RecorderActivity", "文件下载中，跳过状态查询定时器");
                activity.statusHandler.postDelayed(this, 2000L);
                break;
            }
        }
    }
}
