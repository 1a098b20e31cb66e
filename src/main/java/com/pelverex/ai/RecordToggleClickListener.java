/*
 * Click handler for the recorder control screen. Kind 0 closes the activity, and any other kind
 * toggles recording on the recorder device held by App. The toggle reads and writes the activity's
 * isRecording, recordStartTime, handler and timerRunnable, so the listener and the activity share
 * that state and both must be changed together.
 */
package com.pelverex.ai;

import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.RecorderDeviceManager;

public final class RecordToggleClickListener implements View.OnClickListener {
    public final int kind;
    public final RecorderControlActivity activity;

    public RecordToggleClickListener(RecorderControlActivity recorderControlActivity, int i) {
        this.kind = i;
        this.activity = recorderControlActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        RecorderControlActivity recorderControlActivity = this.activity;
        switch (this.kind) {
            case 0:
                recorderControlActivity.finish();
                break;
            default:
                // isRecording decides the direction: the stop path sends command byte 4 and the
                // start path sends byte 3.
                if (recorderControlActivity.isRecording) {
                    Log.d("RecorderControlActivity", "停止录音笔录音");
                    HexUtil.a0(App.getInstance().getItsid(), "AI录音机", "停止录音");
                    RecorderDeviceManager recorderDeviceManager = App.getInstance().getRecorderDeviceManager();
                    // Activity state changes only after a command has been sent. With no device
                    // manager, a toast is shown and isRecording keeps its old value, so the next
                    // click tries the same action again.
                    if (recorderDeviceManager != null) {
                        recorderDeviceManager.sendCommand((byte) 4, null);
                        recorderControlActivity.isRecording = false;
                        // The pending recordingRunnable is removed before the UI switches to the
                        // stopped look, so no further posted runs happen after stopping.
                        recorderControlActivity.handler.removeCallbacks(recorderControlActivity.recordingRunnable);
                        recorderControlActivity.updateRecordingState(false);
                    } else {
                        Toast.makeText(recorderControlActivity, "录音笔设备未连接", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Log.d("RecorderControlActivity", "开始录音笔录音");
                    HexUtil.a0(App.getInstance().getItsid(), "AI录音机", "开始录音");
                    RecorderDeviceManager recorderDeviceManager2 = App.getInstance().getRecorderDeviceManager();
                    if (recorderDeviceManager2 != null) {
                        recorderDeviceManager2.sendCommand((byte) 3, null);
                        recorderControlActivity.isRecording = true;
                        // The start time is stored before recordingRunnable is posted, so any run of
                        // it sees the new start time, not the one from an earlier session.
                        recorderControlActivity.recordingStartTime = System.currentTimeMillis();
                        recorderControlActivity.updateRecordingState(true);
                        recorderControlActivity.handler.post(recorderControlActivity.recordingRunnable);
                    } else {
                        Toast.makeText(recorderControlActivity, "录音笔设备未连接", Toast.LENGTH_SHORT).show();
                    }
                }
                break;
        }
    }
}
