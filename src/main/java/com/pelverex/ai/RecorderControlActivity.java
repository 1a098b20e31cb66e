/*
 * Recorder control screen. onCreate binds the back and record buttons to RecordToggleClickListener
 * modes 0 and 1, prepares a main-looper Handler with a PeriodicTaskRunnable in mode 8, and shows
 * the idle state. updateRecordingState switches the button icon and status text between recording
 * and connected. Pending runs of the periodic task are removed in onDestroy.
 */
package com.pelverex.ai;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pelverex.ai.util.AppUtils;

public class RecorderControlActivity extends AppCompatActivity{
    public TextView statusText;
    public TextView timerText;
    public ImageButton backButton;
    public ImageButton recordButton;

    public boolean isRecording = false;
    public long recordingStartTime = 0;
    public Handler handler;
    public PeriodicTaskRunnable recordingRunnable;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recorder_control);
        AppUtils.applyWindowInsets(this);

        // 初始化UI组件
        backButton = findViewById(R.id.btn_back);
        recordButton = findViewById(R.id.record_button);
        statusText = findViewById(R.id.recorder_status);
        timerText = findViewById(R.id.recording_timer);

        // 初始化Handler和Runnable
        handler = new Handler(Looper.getMainLooper());
        recordingRunnable = new PeriodicTaskRunnable(this, 8);

        // 设置按钮点击监听器
        backButton.setOnClickListener(new RecordToggleClickListener(this, 0));
        recordButton.setOnClickListener(new RecordToggleClickListener(this, 1));

        // 初始化UI状态
        updateRecordingState(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 清理Handler回调
        if (handler != null) {
            // Removes queued runs of recordingRunnable, so none fire after the activity is
            // destroyed.
            handler.removeCallbacks(recordingRunnable);
        }
    }

    /**
     * 更新录音状态的显示
     */
    public final void updateRecordingState(boolean start) {
        // Only the stopped state resets the timer to 00:00; the recording state leaves whatever
        // text the timer already shows.
        if (start) {
            // 更新UI
            recordButton.setImageResource(R.drawable.timed_stop);
            statusText.setText("录音笔状态：录音中");

        } else {
            // 更新UI
            recordButton.setImageResource(R.drawable.timed_play);
            statusText.setText("录音笔状态：已连接");
            timerText.setText("00:00");
        }
    }

}
