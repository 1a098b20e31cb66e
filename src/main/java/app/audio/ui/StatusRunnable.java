/*
 * Updates BleAudioFragment's recording state according to the action number: 0 responds to a
 * Bluetooth disconnect by finishing any decoding in progress, 1 refreshes the status text, its
 * colour and the two buttons, and any other number starts decoding automatically when the
 * fragment's arguments say Bluetooth is connected. It touches views, so it has to run on the UI
 * thread.
 */
package app.audio.ui;

import android.os.BaseBundle;
import android.util.Log;
import android.view.View;

import com.pelverex.ai.R;

import logging.AppLogger;

public final class StatusRunnable implements Runnable {

    public final int action;
    public final BleAudioFragment fragment;

    public StatusRunnable(BleAudioFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        String message;
        BleAudioFragment fragment;
        switch (action) {
            case 0:
                fragment = this.fragment;
                message = "蓝牙已断开";
                Log.w("BLEAudioFragment", message);
                // finishDecoding is called only while decoding, so a disconnect while idle only
                // logs.
                if (fragment.isDecoding) {
                    fragment.finishDecoding();
                    return;
                }
                return;
            case 1:
                fragment = this.fragment;
                if (fragment.isDecoding) {
                    double score = 0.0;
                    int duration = 0;
                    // The variable duration holds the sample count and score the seconds: 48000
                    // samples at 16000 Hz gives 3.0, shown with one decimal. Without a writer both
                    // stay 0.
                    if (fragment.wavWriter != null) {
                        duration = fragment.wavWriter.sampleCount;
                        score = (double) duration / fragment.wavWriter.sampleRate;
                    }
                    StringBuilder str = new StringBuilder();
                    str.append("updateDecodingStatus: isDecoding=");
                    str.append(fragment.isDecoding);
                    str.append(", wavFileWriter=");
                    str.append(this.fragment.wavWriter);
                    str.append(", duration=");
                    str.append(score);
                    str.append(", wavTotalSamples=");
                    str.append(duration);
                    str.append(", decodedFrames=");
                    str.append(fragment.decodedFrames);
                    str.append(", totalDecodedSamples=");
                    // The builder ends with the totalDecodedSamples label, and the value itself is
                    // passed as the first argument to AppLogger.log.
                    AppLogger.log(fragment.totalDecodedSamples, "BLEAudioFragment_DEBUG", str);


                    fragment.statusText.setText(String.format("正录音: %d帧, %d样本, %.1f秒", fragment.decodedFrames, fragment.totalDecodedSamples, score));
                    fragment.statusText.setTextColor(fragment.getResources().getColor(R.color.status_recording));
                    // While recording, start is disabled and stop enabled; the else path below
                    // reverses both.
                    fragment.startButton.setEnabled(false);
                    fragment.stopButton.setEnabled(true);
                    return;
                }
                fragment.statusText.setText("录音结束");
                fragment.statusText.setTextColor(fragment.getResources().getColor(R.color.status_completed));
                fragment.startButton.setEnabled(true);
                fragment.stopButton.setEnabled(false);
                return;
            default:
                fragment = this.fragment;
                BaseBundle bundle = fragment.getArguments();
                // Missing arguments count as not connected.
                boolean bluetoothConnected = (bundle != null ? bundle.getBoolean("BLUETOOTH_CONNECTED", false) : false);
                if (bluetoothConnected) {
                    message = "蓝牙已连接，自动开始解码";
                    Log.d("BLEAudioFragment", message);
                    View startButton = fragment.startButton;
                    // The click is sent only if the start button exists and is enabled; start is
                    // disabled while recording, so an auto start cannot begin a second recording.
                    if (startButton != null && startButton.isEnabled()) {
                        fragment.startButton.performClick();
                    }
                } else {
                    Log.w("BLEAudioFragment", "蓝牙未连接，无法自动开始解码");
                    Log.w("BLEAudioFragment", "自动开始解码取消：蓝牙未连接，请先连接设备");
                }
                return;
        }
    }
}
