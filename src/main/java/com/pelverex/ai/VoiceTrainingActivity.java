/*
 * Runs a three-round voice training screen and keeps its completion flag in the
 * "voice_training_prefs" store. onCreate either shows the result panel for a finished training or
 * resets to round one. startRecording checks the microphone permission, opens a 16 kHz mono 16-bit
 * AudioRecord, posts a ring animation task to the main Handler and hands capture to a background
 * thread. That thread shares the recorder, the PCM buffer and the volatile recordingActive flag
 * with the screen. onDestroy stops the animation and releases the recorder.
 */
package com.pelverex.ai;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

public class VoiceTrainingActivity extends AppCompatActivity {
    /**
     * Always 0, assigned once in the static initializer below.
     */
    public static final int defaultFlag;
    public ImageView micIcon, ring1, ring2, ring3;
    public LinearLayout startPanel;
    public LinearLayout resultPanel;
    public TextView promptText, countText, statusText;
    public ProgressBar progressBar;
    public Button startButton;

    public SharedPreferences prefs;
    /** The wake word being trained, as the wake-word screen passes it in the wake_word extra. */
    public String wakeWord;
    /**
     * Zero-based round counter for the three rounds; updateProgressText shows it plus one and uses
     * it directly as the progress value.
     */
    public int roundIndex = 0;
    /**
     * Stops startRecording from starting a second capture; it is set only after AudioRecord
     * initialises and cleared on a failed start.
     */
    public boolean isRecording = false;

    public final Handler handler = new Handler();
    public final ArrayList clipList = new ArrayList<>();
    public android.media.AudioRecord audioRecord;
    public Thread recordThread;
    /**
     * Volatile so a change made on one thread is seen by the recording thread started in
     * startRecording; onDestroy clears it.
     */
    public volatile boolean recordingActive = false;
    /**
     * Allocated for each recording as SAMPLE_RATE * MAX_SECONDS samples: 16000 * 3 = 48000 shorts,
     * three seconds of mono 16-bit audio (96000 bytes).
     */
    public short[] pcmBuffer;
    public FragmentTasks.ChatMessageAppend tickTask;
    private static final int SAMPLE_RATE = 16000;
    private static final int MAX_SECONDS = 3;
    private static final int PERMISSION_REQUEST_CODE = 100;

    static {
        defaultFlag = 0;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_training);
        prefs = getSharedPreferences("voice_training_prefs", MODE_PRIVATE);
        wakeWord = getIntent().getStringExtra("wake_word");
        if (wakeWord == null) wakeWord = "小跃小跃";

        // 绑定控件
        ImageView backButton = findViewById(R.id.backButton);
        if (backButton != null) backButton.setOnClickListener(new VoiceTrainingClickListener(this, 0));
        ImageView closeButton = findViewById(R.id.closeButton);
        if (closeButton != null) closeButton.setOnClickListener(new VoiceTrainingClickListener(this, 1));
        startPanel = findViewById(R.id.startPanel);
        resultPanel = findViewById(R.id.resultPanel);
        promptText = findViewById(R.id.promptText);
        countText = findViewById(R.id.countText);
        statusText = findViewById(R.id.statusText);
        progressBar = findViewById(R.id.progressBar);
        micIcon = findViewById(R.id.micIcon);
        ring1 = findViewById(R.id.ring1);
        ring2 = findViewById(R.id.ring2);
        ring3 = findViewById(R.id.ring3);
        startButton = findViewById(R.id.startButton);

        micIcon.setOnClickListener(new VoiceTrainingClickListener(this, 2));
        startButton.setOnClickListener(new VoiceTrainingClickListener(this, 3));

        // 初始状态
        progressBar.setMax(3);
        // A saved completion flag skips the training flow and shows the result panel; with no
        // saved value it defaults to false and the state is reset to round one.
        boolean completed = prefs.getBoolean("training_completed", false);
        if (completed) {
            startPanel.setVisibility(View.GONE);
            resultPanel.setVisibility(View.VISIBLE);
        } else {
            resetState();
        }
    }

    public final void releaseRecorder() {
        // Reads the field into a local, releases it and ignores any exception from release;
        // nulling the field makes later calls do nothing, so the failure path and onDestroy can
        // both call it.
        android.media.AudioRecord rec = audioRecord;
        if (rec != null) { try { rec.release(); } catch (Exception ignored) {} audioRecord = null; }
    }

    public final void resetState() {
        // Returns to the start of training: start panel shown, round 0, collected clips and PCM
        // buffer dropped, then the labels refreshed.
        startPanel.setVisibility(View.VISIBLE);
        resultPanel.setVisibility(View.GONE);
        roundIndex = 0;
        clipList.clear();
        pcmBuffer = null;
        updateProgressText();
    }

    public final void updateProgressText() {
        // Example: roundIndex 0 shows "第 1 次 / 共 3 次" with the bar at 0 of the maximum of 3 set in
        // onCreate.
        countText.setText("第 " + (roundIndex + 1) + " 次 / 共 3 次");
        progressBar.setProgress(roundIndex);
        promptText.setText("请说：" + wakeWord);
    }

    public final void startRecording() {
        // A call made while a recording is under way returns without doing anything.
        if (isRecording) return;
        // Without RECORD_AUDIO the method only requests it and returns; onRequestPermissionsResult
        // calls startRecording again when the grant arrives.
        if (paying.PermissionChecker.checkPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            com.pelverex.ai.util.AppUtils.showPermissionRationale(this, new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST_CODE, null);
            return;
        }
        try {
            // The record buffer is twice the platform minimum, but never below 4096 bytes.
            int bufSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            audioRecord = new AudioRecord(
                    MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(bufSize * 2, 4096));
            // A recorder that fails to initialise is released at once and both flags stay false,
            // so the user can retry.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                statusText.setText("麦克风初始化失败，请重试");
                Log.e("VoiceTrainingActivity", "AudioRecord 初始化失败");
                releaseRecorder();
                return;
            }
            // Both flags go true only after initialisation succeeded; recordingActive is the one
            // the capture thread can read.
            isRecording = true;
            recordingActive = true;
            micIcon.setBackgroundResource(R.drawable.bg_circle_green);
            statusText.setText("正在录制，请说出 " + wakeWord + " ...");
            statusText.setVisibility(View.VISIBLE);
            ring1.setVisibility(View.VISIBLE);
            ring2.setVisibility(View.VISIBLE);
            ring3.setVisibility(View.VISIBLE);
            // 圆环动画
            final int[] tick = {0};
            // Single-element arrays give the animation task tick and direction values it can
            // change between runs.
            final boolean[] direction = {true};
            tickTask = new FragmentTasks.ChatMessageAppend(5, this, direction, tick);
            handler.post(tickTask);
            // Recording starts and the buffer is allocated before the thread that uses them
            // starts.
            audioRecord.startRecording();
            pcmBuffer = new short[SAMPLE_RATE * MAX_SECONDS];
            recordThread = new Thread(new VoiceTrainingRunnable(this, 2));
            recordThread.start();
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动录音失败: "), "VoiceTrainingActivity");
            isRecording = false;
            recordingActive = false;
            stopAnimation();
            ring1.setVisibility(View.GONE);
            ring2.setVisibility(View.GONE);
            ring3.setVisibility(View.GONE);
            releaseRecorder();
            statusText.setText("录音启动失败，请重试");
        }
    }

    public final void stopAnimation() {
        // Removing the pending tick stops the ring animation; each ring's scale is then set back
        // to 1 so no ring stays mid-pulse.
        if (tickTask != null) handler.removeCallbacks(tickTask);
        ring1.setScaleX(1f); ring1.setScaleY(1f);
        ring2.setScaleX(1f); ring2.setScaleY(1f);
        ring3.setScaleX(1f); ring3.setScaleY(1f);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Stops the animation and frees the recorder before clearing recordingActive.
        stopAnimation();
        releaseRecorder();
        recordingActive = false;
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // Only the request code used in startRecording is handled; an empty result array
            // counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startRecording();
            } else {
                statusText.setText("需要录音权限才能进行语音训练");
            }
        }
    }
}
