/*
 * Continuous speech recognition with the Azure Speech SDK. The microphone (or the Bluetooth SCO
 * headset when one is connected) is read by a BackgroundTask2 capture loop into a push stream;
 * the SDK's events are routed by SpeechEventHandler, which posts partial texts, final texts,
 * errors and session start/stop to the listener on the main thread. start() recognizes in the
 * configured language, start2() does the same after a stop without waiting for the previous
 * session to end. lastActivityMs and noiseFloor are kept by the capture loop for silence checks.
 */
package com.pelverex.ai.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.pelverex.ai.util.RemoteAiConfig;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AzureSpeechRecognizer {
    private static final String TAG = "AzureSpeechRecognition";
    private static final int SAMPLE_RATE = 16000;

    public final Context context;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Receives texts, errors and session start/stop on the main thread. */
    public RecognitionCallback listener;
    /** Recognition language, e.g. "zh-CN" or "en-US". */
    public String language = "zh-CN";
    /** Silence (ms) after which the SDK ends a phrase; 0 keeps the SDK default. */
    public int silenceTimeoutMs;

    public final AtomicBoolean running = new AtomicBoolean(false);
    public final AtomicBoolean listening = new AtomicBoolean(false);
    /** Set while stopping: late results are dropped. */
    public volatile boolean aborted;
    /** Set by stop(): a failing capture loop then ends without reporting an error. */
    public volatile boolean stopRequested;

    public long startTimeMs;
    public long lastResultTimeMs;
    /** Last time the capture loop heard speech above the noise floor (elapsedRealtime). */
    public volatile long lastActivityMs;
    public double noiseFloor = 60.0;
    public int resultCount;

    /** Headset profile proxy, set by HeadsetProfileListener when the profile connects. */
    public BluetoothHeadset headsetProxy;

    private SpeechRecognizer recognizer;
    private PushAudioInputStream pushStream;
    private AudioRecord audioRecord;
    private Thread captureThread;

    public AzureSpeechRecognizer(Context context) {
        this.context = context.getApplicationContext();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            try {
                adapter.getProfileProxy(this.context, new app.ble.HeadsetProfileListener(this, 1), BluetoothProfile.HEADSET);
            } catch (SecurityException e) {
                Log.w(TAG, "无法获取蓝牙Headset代理: " + e.getMessage());
            }
        }
    }

    /** Starts a recognition session; does nothing while one is running. */
    public void start() {
        if (running.get()) {
            Log.d(TAG, "识别已在进行中");
            return;
        }
        begin();
    }

    /** Starts a new session at once, ending any session still running. */
    public void start2() {
        if (running.get()) {
            stop();
        }
        begin();
    }

    private void begin() {
        if (context.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            notifyError("没有录音权限");
            return;
        }
        aborted = false;
        stopRequested = false;
        resultCount = 0;
        startTimeMs = SystemClock.elapsedRealtime();
        lastResultTimeMs = startTimeMs;
        lastActivityMs = startTimeMs;
        noiseFloor = 60.0;
        try {
            SpeechConfig config = SpeechConfig.fromSubscription("YOUR_AZURE_SPEECH_KEY",
                    RemoteAiConfig.getConfig("azure_region", "chinanorth3"));
            config.setSpeechRecognitionLanguage(language);
            if (silenceTimeoutMs > 0) {
                config.setProperty(PropertyId.Speech_SegmentationSilenceTimeoutMs, String.valueOf(silenceTimeoutMs));
            }
            pushStream = PushAudioInputStream.create(AudioStreamFormat.getWaveFormatPCM(SAMPLE_RATE, (short) 16, (short) 1));
            if (recognizer != null) {
                try {
                    recognizer.close();
                } catch (Exception ignored) {
                    // already closed
                }
                recognizer = null;
            }
            recognizer = new SpeechRecognizer(config, AudioConfig.fromStreamInput(pushStream));
            recognizer.recognizing.addEventListener(new SpeechEventHandler(this, 0));
            recognizer.recognized.addEventListener(new SpeechEventHandler(this, 1));
            recognizer.canceled.addEventListener(new SpeechEventHandler(this, 2));
            recognizer.sessionStarted.addEventListener(new SpeechEventHandler(this, 3));
            recognizer.sessionStopped.addEventListener(new SpeechEventHandler(this, 4));

            int minBuffer = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
            int source = headsetProxy != null && !headsetProxy.getConnectedDevices().isEmpty()
                    ? MediaRecorder.AudioSource.VOICE_COMMUNICATION : MediaRecorder.AudioSource.VOICE_RECOGNITION;
            audioRecord = new AudioRecord(source, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(minBuffer, 4096) * 2);
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord 初始化失败");
            }
            audioRecord.startRecording();
            running.set(true);
            listening.set(true);
            captureThread = new Thread(new app.callbacks.BackgroundTask2(6, this, audioRecord, pushStream), "AzureAudioCapture");
            captureThread.start();
            recognizer.startContinuousRecognitionAsync();
            Log.d(TAG, "开始识别, language=" + language);
        } catch (Exception | LinkageError e) {
            // LinkageError: the SDK's native part missing (its class fails to load, or a native call)
            Log.e(TAG, "启动识别失败", e);
            release();
            notifyError("启动识别失败: " + e.getMessage());
        }
    }

    /** Ends the session; results still arriving are dropped. */
    public void stop() {
        stopRequested = true;
        aborted = true;
        listening.set(false);
        running.set(false);
        if (recognizer != null) {
            try {
                recognizer.stopContinuousRecognitionAsync();
            } catch (Exception e) {
                Log.w(TAG, "停止识别失败: " + e.getMessage());
            }
        }
        release();
    }

    /** Stops and frees the recognizer for good. */
    public void destroy() {
        stop();
        if (recognizer != null) {
            try {
                recognizer.close();
            } catch (Exception ignored) {
                // already closed
            }
            recognizer = null;
        }
        listener = null;
    }

    /** Posts the error to the listener on the main thread. */
    public void notifyError(String message) {
        Log.e(TAG, message);
        if (listener != null) {
            mainHandler.post(new ServiceCallbackRunnable(this, message, 2));
        }
    }

    private void release() {
        if (captureThread != null) {
            captureThread.interrupt();
            captureThread = null;
        }
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException ignored) {
                // never started
            }
            audioRecord.release();
            audioRecord = null;
        }
        if (pushStream != null) {
            pushStream.close();
            pushStream = null;
        }
    }
}
