/*
 * Carries out MainActivity's reaction to a change in the BLE connection, picked by kind and
 * reached through holder.parent. On connect it starts service discovery and updates the connected
 * state and views. It also tells any active BLE audio fragment, clears the audio-not-ready warning
 * flag and schedules follow-up queries. Every other kind is handled as a disconnect: pending
 * requests are cancelled with a reason, the audio fragment gets a disconnect task, labels and the
 * device name are reset, the status popup is closed, and the device cache is cleared before
 * resources are released.
 */
package com.pelverex.ai;

import android.util.Log;

import androidx.fragment.app.Fragment;

import app.audio.ui.BleAudioFragment;
import app.audio.ui.StatusRunnable;
import app.callbacks.BackgroundTask;
import com.pelverex.ai.service.App;

/**
 * MainActivity 中 BLE 连接相关事件的任务集合。
 *
 * <ul>
 *   <li>{@link #TASK_CONNECTED} — BLE 连接成功，开始发现服务</li>
 *   <li>{@link #FAILURE_DISCONNECTED} — BLE 连接断开</li>
 * </ul>
 */
public final class MainActivityBleTask implements Runnable {

    /** BLE 连接成功：开始发现服务 */
    static final int TASK_CONNECTED = 0;
    /** BLE 连接断开 */
    static final int FAILURE_DISCONNECTED = 1;
    public final int kind;
    public final BluetoothEventListener holder;

    public MainActivityBleTask(BluetoothEventListener holder, int kind) {
        this.holder = holder;
        this.kind = kind;
    }

    @Override
    public void run() {
        // The cast assumes the holder's parent is a MainActivity; any other type throws
        // ClassCastException before any branch runs.
        MainActivity activity = (MainActivity) holder.target;
        switch (kind) {
            case TASK_CONNECTED: {
                Log.d("MainActivity", "BLE 连接成功，开始发现服务...");
                MainActivity.startServiceDiscovery(activity);
                MainActivity.updateBleConnectedState(activity);
                MainActivity.refreshConnectionViews(activity);
                // 通知活跃的 BLE 音频页面
                Fragment activeBle = App.getInstance().getActiveBleAudioFragment();
                // getActivity() returns null for a detached fragment, and in that case the
                // connected notice is dropped.
                if (activeBle != null && activeBle.getActivity() != null) {
                    activeBle.getActivity().runOnUiThread(
                            new BackgroundTask(16));
                }
                // 重置音频未就绪警告标志
                App.getInstance().setAudioNotReadyWarned(false);
                MainActivity.scheduleConnectedQueries(activity);
                MainActivity.refreshServiceState(activity);
                break;
            }
            // Every kind other than TASK_CONNECTED takes this path, not only FAILURE_DISCONNECTED.
            default:
                // BLE 连接断开
                MainActivity.notifyConnectionLost(activity, "BLE连接断开");
                MainActivity.cancelPendingRequests(activity, "BLE连接断开");
                // 通知活跃的 BLE 音频页面 BLE 已断开
                BleAudioFragment bleFrag = App.getInstance().getActiveBleAudioFragment();
                // The diagnostic line is logged whenever a fragment is registered, even when it is
                // detached and no task is posted.
                if (bleFrag != null) {
                    Log.e("MainActivity", "BLE音频诊断[断开分发]: 向音频页分发 BLE 断开事件");
                    if (bleFrag.getActivity() != null) {
                        bleFrag.getActivity().runOnUiThread(
                                new StatusRunnable(bleFrag, 0));
                    }
                }
                MainActivity.resetDeviceStatus(activity);
                if (MainActivity.getDeviceNameView(activity) != null) {
                    // The name view is reset to the default "智能眼镜" label; a missing view is
                    // skipped.
                    MainActivity.getDeviceNameView(activity).setText("智能眼镜");
                }
                MainActivity.refreshServiceState(activity);
                MainActivity.resetConnectionLabels(activity);
                // 关闭弹窗并清空缓存
                if (MainActivity.getStatusPopup(activity) != null && MainActivity.getStatusPopup(activity).isShowing()) {
                    MainActivity.getStatusPopup(activity).dismiss();
                }
                // The cache is emptied before releaseAfterDisconnect, so nothing from the lost
                // session is left when the release runs.
                MainActivity.getDeviceCache(activity).clear();
                MainActivity.releaseAfterDisconnect(activity);
                break;
        }
    }
}
