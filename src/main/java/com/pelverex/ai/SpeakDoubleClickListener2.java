/*
 * Handles the call screen's buttons by action code: close, join or leave the call, toggle the
 * microphone and toggle the speaker. Each toggle flips a flag on SpeakDoubleActivity and applies
 * it to recording or audio routing only as far as the call state allows. It then refreshes the
 * buttons so they match the flags.
 */
package com.pelverex.ai;

import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

/**
 * SpeakDoubleActivity 内联点击回调
 */
public final class SpeakDoubleClickListener2 implements View.OnClickListener {
    public final int action;
    public final SpeakDoubleActivity activity;
    public SpeakDoubleClickListener2(SpeakDoubleActivity activity, int i) {
        this.action = i;
        this.activity = activity;
    }
    @Override
    public final void onClick(View view) {
        SpeakDoubleActivity activity = this.activity;
        switch (action) {
            case 0:
                activity.finish();
                return;
            case 1:
                if (activity.inCall) {
                    activity.leaveCall();
                    return;
                } else {
                    activity.joinCall();
                    return;
                }
            case 2:
                // The flag flips even when not in a call; recording is only started or stopped
                // while inCall is true.
                activity.micEnabled = !activity.micEnabled;
                if (activity.inCall) {
                    if (activity.micEnabled) {
                        activity.startAudioRecording();
                        Log.d("SpeakDoubleActivity", "麦克风已开启");
                    } else {
                        activity.stopRecording();
                        Log.d("SpeakDoubleActivity", "麦克风已关闭");
                    }
                } else {
                    Log.d("SpeakDoubleActivity", "麦克风状态: " + (activity.micEnabled ? "开启" : "关闭"));
                }
                activity.refreshControlButtons();
                return;
            default:
                // Any code above 2 lands here. The flag is flipped before the try block, so it
                // stays flipped if a later step throws, and in that case refreshControlButtons is
                // skipped.
                activity.speakerEnabled = !activity.speakerEnabled;
                try {
                    if (activity.speakerEnabled) {
                        // Turning the speaker on sets the compatibility mode before switching the
                        // speakerphone. Turning it off switches first, then clears that mode and
                        // asks for a gentle SCO restore.
                        if (activity.bluetoothManager != null) {
                            activity.bluetoothManager.setSpeakerCompatMode("toggle_speaker_on", true);
                        }
                        activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        activity.audioManager.setSpeakerphoneOn(true);
                        Log.d("SpeakDoubleActivity", "扬声器已开启");
                    } else {
                        activity.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        activity.audioManager.setSpeakerphoneOn(false);
                        if (activity.bluetoothManager != null) {
                            activity.bluetoothManager.setSpeakerCompatMode("toggle_speaker_off", false);
                            activity.bluetoothManager.gentleScoRestore();
                        }
                        Log.d("SpeakDoubleActivity", "扬声器已关闭，音频路由到蓝牙设备（SCO委托SystemBluetoothManager）");
                    }
                    // Any running playback is stopped. In a call it restarts on the new route;
                    // outside a call it stays stopped.
                    if (activity.audioTrack != null) {
                        activity.stopPlayback();
                    }
                    if (activity.inCall) {
                        if (activity.speakerEnabled) {
                            // With the speaker on, the restart goes through task 6, posted to the
                            // main looper after a short delay. With it off, the playback thread
                            // starts at once.
                            new Handler(Looper.getMainLooper()).postDelayed(
                                    new SpeakDoubleActivityTask(activity, 6),
                                    0x96L);
                        } else {
                            activity.startPlaybackThread();
                        }
                    }
                    activity.refreshControlButtons();
                    return;
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("切换扬声器失败: "),
                            "SpeakDoubleActivity");
                    return;
                }
        }
    }
}
