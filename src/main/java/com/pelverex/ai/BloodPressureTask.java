/*
 * Collects the blood pressure screen's posted and delayed steps into one Runnable whose kind picks
 * the step; all state lives on BloodPressureActivity and is read and written directly. A scan ends
 * in handleStopScan, which connects to a found device or reports an error, and a delayed restart
 * task can also connect a found device while connectState is 2. Starting a measurement writes the
 * start command, sets connectState to 5 and arms a 6 second check. Each timeout is posted as a
 * "post" kind that moves to the UI thread and then runs the matching check kind, which acts only
 * if the activity is still in the expected state.
 */
package com.pelverex.ai;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.view.View;
import android.widget.Toast;

/**
 * 血压计设备页面的任务集合（带 kind 常量）。
 *
 * <ul>
 *   <li>{@link #TASK_SCROLL_TOP} — 滚动 ScrollView 到顶部</li>
 *   <li>{@link #TASK_STOP_SCAN} — 停止扫描，有设备则连接，无设备则报错</li>
 *   <li>{@link #TASK_START_MEASUREMENT_AFTER_HANDSHAKE} — 握手完成后启动测量</li>
 *   <li>{@link #TASK_REFRESH_ADVICE} — 刷新建议文本</li>
 *   <li>{@link #TASK_POST_CONNECT_TIMEOUT} — 在 UI 线程检查连接超时</li>
 *   <li>{@link #TASK_CONNECT_TIMEOUT} — 连接或握手超时处理</li>
 *   <li>{@link #TASK_START_MEASUREMENT} — 发送开始测量命令</li>
 *   <li>{@link #TASK_SHOW_TOAST} — 提示 AI 问诊结果已生成</li>
 *   <li>{@link #TASK_RESTART_SCAN} — 延时后连接已发现的设备</li>
 *   <li>{@link #TASK_POST_START_TIMEOUT} — 在 UI 线程检查启动测量超时</li>
 *   <li>{@link #TASK_START_TIMEOUT} — 启动测量超时处理</li>
 *   <li>{@link #TASK_SCHEDULE_RESTART_SCAN} — 安排延时连接</li>
 * </ul>
 */
public final class BloodPressureTask implements Runnable {

    static final int TASK_SCROLL_TOP = 0;
    static final int TASK_STOP_SCAN = 1;
    static final int TASK_START_MEASUREMENT_AFTER_HANDSHAKE = 2;
    static final int TASK_REFRESH_ADVICE = 3;
    static final int TASK_POST_CONNECT_TIMEOUT = 4;
    static final int TASK_CONNECT_TIMEOUT = 5;
    static final int TASK_START_MEASUREMENT = 6;
    static final int TASK_SHOW_TOAST = 7;
    static final int TASK_RESTART_SCAN = 8;
    static final int TASK_POST_START_TIMEOUT = 9;
    static final int TASK_START_TIMEOUT = 10;
    static final int TASK_SCHEDULE_RESTART_SCAN = 11;

    /**
     * Any value not among the constants (12, posted once notifications are on) reaches the default
     * branch and starts the handshake.
     */
    public final int kind;
    public final BloodPressureActivity activity;

    public BloodPressureTask(BloodPressureActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case TASK_SCROLL_TOP:
                activity.adviceScroll.fullScroll(View.FOCUS_UP);
                break;
            case TASK_STOP_SCAN:
                handleStopScan();
                break;
            case TASK_START_MEASUREMENT_AFTER_HANDSHAKE:
                // If measurementStarted was cleared before the handshake finished, the measurement
                // is not started.
                if (activity.measurementStarted) {
                    activity.startMeasurement(true);
                }
                break;
            case TASK_REFRESH_ADVICE:
                activity.refreshAdviceView();
                break;
            case TASK_POST_CONNECT_TIMEOUT:
                // This kind only re-dispatches to the UI thread; the state check itself happens in
                // TASK_CONNECT_TIMEOUT.
                activity.runOnUiThread(new BloodPressureTask(activity, TASK_CONNECT_TIMEOUT));
                break;
            case TASK_CONNECT_TIMEOUT:
                handleConnectTimeout();
                break;
            case TASK_START_MEASUREMENT:
                handleStartMeasurement();
                break;
            case TASK_SHOW_TOAST:
                handleShowToast();
                break;
            case TASK_RESTART_SCAN:
                handleRestartScan();
                break;
            case TASK_POST_START_TIMEOUT:
                activity.runOnUiThread(new BloodPressureTask(activity, TASK_START_TIMEOUT));
                break;
            case TASK_START_TIMEOUT:
                // A timer that fires after measuring began, or after measurementStarted was
                // cleared, does nothing.
                if (activity.measurementStarted && !activity.measuring) {
                    activity.handleConnectionError("启动测量超时", true);
                }
                break;
            case TASK_SCHEDULE_RESTART_SCAN:
                // scanRestartTask doubles as a pending flag: while one restart is queued, further
                // requests are dropped, and handleRestartScan clears it when it runs. For example,
                // two requests within 1200 ms produce a single delayed connect.
                if (activity.scanRestartTask == null) {
                    BloodPressureTask task = activity.scanRestartTask =
                            new BloodPressureTask(activity, TASK_RESTART_SCAN);
                    activity.mainHandler.postDelayed(task, 1200L);
                }
                break;
            default:
                activity.startHandshake();
                break;
        }
    }

    // ===========================================================================================
    // 各任务的实现
    // ===========================================================================================

    private void handleStopScan() {
        // Scanning is stopped first in every outcome, so no new scan results arrive while the next
        // step is chosen.
        activity.stopScan();
        BluetoothDevice device = activity.foundDevice;
        if (device != null) {
            activity.selectedDevice = device;
            activity.connectDevice();
        } else if (activity.measurementStarted && activity.retryCount < 3) {
            activity.handleConnectionError("未扫描到血压计设备", true);
        } else {
            activity.setMeasureErrorPlaceholder("未扫描到设备，请重试", "未扫描到血压计设备，请重试。");
            Toast.makeText(activity, "没有扫描到血压计设备", Toast.LENGTH_SHORT).show();
        }
    }

    /** 仍处于等待连接状态时，连接已发现的设备 */
    private void handleRestartScan() {
        // The field is cleared before anything else, so a new restart can be scheduled even when
        // this run ends without connecting.
        activity.scanRestartTask = null;
        // The connect happens only if connectState is still 2 when the 1200 ms delay ends; in any
        // other state the task does nothing.
        if (activity.connectState == 2) {
            BluetoothDevice device = activity.foundDevice;
            if (device != null) {
                activity.selectedDevice = device;
                activity.stopScan();
                activity.connectDevice();
            }
        }
    }

    private void handleShowToast() {
        Toast.makeText(activity, "AI问诊结果已生成", Toast.LENGTH_SHORT).show();
    }

    /** 仍在连接或握手阶段则按超时处理 */
    private void handleConnectTimeout() {
        int state = activity.connectState;
        // Only states 3 and 4 count as timed out; in any other state the connection is left as it
        // is.
        if (state == 3 || state == 4) {
            activity.handleConnectionError("连接或握手超时", true);
        }
    }

    /** 发送开始测量命令（0xC0），并在 6 秒后检查是否启动成功 */
    private void handleStartMeasurement() {
        // When connectState is already 5, the command is not sent again, so repeated posts produce
        // a single start command.
        if (activity.connectState == 5) return;
        BluetoothGatt gatt = activity.gatt;
        if (gatt != null) {
            BluetoothGattCharacteristic characteristic = activity.writeCharacteristic;
            if (characteristic != null) {
                activity.measurementComplete = false;
                if (gatt != null && characteristic != null) {
                    // The state and the progress display change before sending; the 6 second check
                    // is armed only when sendCommand reports success.
                    activity.connectState = 5;
                    activity.setStatus("正在开始测量，请保持放松");
                    activity.stateLabel.setText("测量中");
                    activity.gaugeView.setProgress(0.6F);
                    if (activity.sendCommand(192, "开始测量")) {
                        activity.cancelNotifyTimeout();
                        // After 6000 ms the TASK_POST_START_TIMEOUT task moves to the UI thread,
                        // and TASK_START_TIMEOUT reports a timeout only if measuring has still not
                        // begun.
                        BloodPressureTask task = activity.notifyTimeoutTask =
                                new BloodPressureTask(activity, TASK_POST_START_TIMEOUT);
                        activity.mainHandler.postDelayed(task, 6000L);
                    }
                    return;
                }
                activity.handleConnectionError("设备未连接", true);
                return;
            }
        }
        // This is reached when bluetoothGatt or writeCharacteristic is null: the state drops to 1
        // and the user is asked to start the measurement again.
        activity.connectState = 1;
        activity.setStatus("设备未连接，请重试");
        activity.setAdviceText("设备未连接，请重新开始测量。");
    }
}
