/*
 * Runs one of eleven deferred steps against a SpeakDoubleActivity, chosen by the action code fixed
 * at construction, so one Runnable type can carry every delayed step the activity schedules. Each
 * run reads the activity's shared fields (inCall, speakerEnabled, micEnabled, bluetoothManager,
 * peerId) when it executes, not when it was created. A step that arrives after the call ended or
 * the audio mode changed therefore does nothing. Several steps only log, and none returns a
 * result.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mapapi.map.f_2;

import helpers.StringHelper;

public final class SpeakDoubleActivityTask implements Runnable {
    /**
     * Selects the branch in run; any value outside 0 to 10 falls to the default branch, which only
     * shows the privacy-policy toast.
     */
    public final int action;
    public final SpeakDoubleActivity activity;

    public SpeakDoubleActivityTask(SpeakDoubleActivity speakDoubleActivity, int action) {
        this.action = action;
        this.activity = speakDoubleActivity;
    }

    @Override
    public final void run() {
        SpeakDoubleActivity activity = this.activity;
        switch (this.action) {
            case 0:
                // Cleared before the lifecycle check, so the flag is reset on every path out of
                // this case, including when the activity is already going away.
                activity.btRetryScheduled = false;
                // Stops here so nothing touches Bluetooth state or views of an activity that is
                // finishing or destroyed.
                if (activity.isFinishing() || activity.isDestroyed()) {
                    return;
                }
                if (activity.bluetoothManager != null) {
                    activity.bluetoothManager.refreshConnectionState();
                    // The status is refreshed only when SCO is connected and a connected device is
                    // known; every other combination leaves the screen unchanged.
                    if (activity.bluetoothManager.audioConnected) {
                        if (activity.bluetoothManager.connectedDevice != null) {
                            activity.refreshBluetoothStatus();
                            return;
                        }
                        return;
                    }
                }
                return;
            case 1:
                // Applies only during a call with the speaker off, and only when a track exists;
                // playback is stopped before startAudioTrack so the track is rebuilt rather than
                // started twice.
                if (activity.inCall && !activity.speakerEnabled) {
                    if (activity.audioTrack != null) {
                        Log.d("SpeakDoubleActivity", "执行蓝牙音频路由延迟重试");
                        activity.stopPlayback();
                        activity.startAudioTrack();
                        return;
                    }
                    return;
                }
                return;
            case 2:
                // inCall is re-checked because the call may have ended between scheduling and
                // running this step.
                if (activity.inCall) {
                    activity.startPlaybackThread();
                    Log.d("SpeakDoubleActivity", "延迟启动音频播放线程（等待SCO建立）");
                    return;
                }
                return;
            case 3:
                // Recording starts only if the microphone is still enabled at run time, so muting
                // during the delay suppresses it.
                if (activity.inCall && activity.micEnabled) {
                    activity.startAudioRecording();
                    Log.d("SpeakDoubleActivity", "延迟启动音频录制（等待SCO建立）");
                    return;
                }
                return;
            case 4:
                try {
                    // Set before startActivity and reset when no settings screen opens, so it stays
                    // true only when a settings screen was actually launched.
                    activity.returningFromSettings = true;
                    Log.d("SpeakDoubleActivity", "准备跳转蓝牙设置");
                    activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
                    return;
                } catch (Exception e) {
                    // If the Bluetooth settings screen cannot be opened, the general settings
                    // screen is tried as a fallback.
                    f_2.t(e, new StringBuilder("打开蓝牙设置失败: "), "SpeakDoubleActivity");
                    activity.returningFromSettings = true;
                    try {
                        Log.d("SpeakDoubleActivity", "尝试打开系统设置界面");
                        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
                        return;
                    } catch (Exception e2) {
                        f_2.t(e2, new StringBuilder("打开系统设置也失败: "), "SpeakDoubleActivity");
                        activity.returningFromSettings = false;
                        return;
                    }
                }
            case 5:
                activity.returningFromSettings = false;
                return;
            case 6:
                // Speaker-mode counterpart of case 2: playback starts only while the call is
                // active and the speaker is on.
                if (activity.inCall && activity.speakerEnabled) {
                    activity.startPlaybackThread();
                    return;
                }
                return;
            case 7:
                // Only logs the outcome; audio routing is not changed whether or not a Bluetooth
                // output is found.
                AudioDeviceInfo device = activity.findBluetoothOutput();
                if (device != null) {
                    StringBuilder sb3 = new StringBuilder();
                    sb3.append("确认蓝牙音频设备已连接: ");
                    sb3.append(device.getProductName());
                    Log.d("SpeakDoubleActivity", sb3.toString());
                    return;
                }
                Log.w("SpeakDoubleActivity", "未检测到蓝牙音频设备，将由系统自动路由");
                return;
            case 8:
                activity.refreshControlButtons();
                return;
            case 9:
                // Null and empty are treated alike, so an empty pending id never reaches joinRoom.
                if (activity.peerId == null || activity.peerId.isEmpty()) {
                    Log.e("SpeakDoubleActivity", "没有待处理的房间号");
                    return;
                }
                String roomId = activity.peerId;
                String token = activity.sessionToken != null ? activity.sessionToken : "";
                // Both pending values are cleared before joinRoom, so running this step again
                // finds nothing and cannot join the same room twice; a null token is passed on as
                // an empty string.
                activity.peerId = null;
                activity.sessionToken = null;
                StringHelper.logWithValue("使用待处理房间号加入房间: ", roomId, "SpeakDoubleActivity");
                activity.joinRoom(roomId, token);
                return;
            case 10:
                activity.requestRecordPermission();
                return;
            default:
                Toast.makeText(activity, "需要同意隐私政策才能使用对讲功能", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
