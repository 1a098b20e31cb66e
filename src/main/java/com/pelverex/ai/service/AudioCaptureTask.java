/*
 * Runnable bound to an AzureSpeechTranslator. Kind 1 and 3 are posted to the main looper and tell
 * the session's TranslationListener that the session started (onConnected2) or stopped
 * (onDisconnected). Kind 4 is the gate-mode capture loop run on "GateRecordingThread": it reads
 * 16 kHz mono PCM from the recorder, tracks voice by frame energy, keeps the audio in pendingAudio
 * while the gate is closed, opens the gate (recognizer + push stream) once voice lasted
 * minSpeechMillis, and from then on pushes every frame through writeAudio.
 */
package com.pelverex.ai.service;

import android.os.SystemClock;
import android.util.Log;

import app.speech.AzureSpeechController;

import java.util.Arrays;

public class AudioCaptureTask implements Runnable {
    private static final String TAG = "AzureSpeechTranslation";
    // 100 ms of 16 kHz 16-bit mono audio
    private static final int FRAME_BYTES = 3200;
    // pendingAudio keeps at most the last second of audio (32000 bytes)
    private static final int MAX_PENDING_BYTES = 32000;

    public final AzureSpeechTranslator session;
    public final int kind;

    public AudioCaptureTask(AzureSpeechTranslator session, int kind) {
        this.session = session;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 4) {
            captureLoop();
            return;
        }
        // The listener is looked up when the task runs; without one nothing is reported.
        if (session.listener == null) return;
        TranslationListener l = (TranslationListener) ((AzureSpeechController) session.listener.controller).lock;
        if (l == null) return;
        if (kind == 1) {
            l.onConnected2();
        } else if (kind == 3) {
            l.onDisconnected();
        }
    }

    // 门控采集：本地监听，人声持续 minSpeechMillis 后才连接 Azure 并推流
    private void captureLoop() {
        AzureSpeechTranslator t = session;
        byte[] buffer = new byte[FRAME_BYTES];
        while (t.active && !t.vadStopRequested && !Thread.currentThread().isInterrupted()) {
            android.media.AudioRecord record = t.audioRecord;
            if (record == null) break;
            int n = record.read(buffer, 0, buffer.length);
            if (n <= 0) continue;
            byte[] chunk = Arrays.copyOf(buffer, n);
            // 上行静音时采集到的音频既不缓存也不推流
            if (t.released) continue;
            long now = SystemClock.elapsedRealtime();
            if (isVoice(chunk, n)) {
                t.lastActivityTime = now;
                if (!t.voiceActive) {
                    t.voiceActive = true;
                    t.voiceStartMs = now;
                }
            } else {
                t.voiceActive = false;
            }
            if (t.gateOpen) {
                t.writeAudio(chunk);
                continue;
            }
            synchronized (t.pendingAudio) {
                if (t.gateOpen) {
                    t.writeAudio(chunk);
                    continue;
                }
                t.pendingAudio.addLast(chunk);
                t.pendingBytes += n;
                while (t.pendingBytes > MAX_PENDING_BYTES && !t.pendingAudio.isEmpty()) {
                    t.pendingBytes -= t.pendingAudio.removeFirst().length;
                }
            }
            if (t.voiceActive && !t.gateOpening && now - t.voiceStartMs >= t.minSpeechMillis) {
                t.gateOpening = true;
                t.executor.execute(this::openGate);
            }
        }
        Log.d(TAG, "门控采集线程结束");
    }

    // 打开门：创建识别器，开始连续识别，先推送缓存的音频再转为直接推流
    private void openGate() {
        AzureSpeechTranslator t = session;
        try {
            if (!t.active || t.vadStopRequested || !t.createRecognizer()) return;
            t.gateStream = t.audioStream;
            t.recognizer.startContinuousRecognitionAsync().get();
            t.sessionOpen = true;
            synchronized (t.pendingAudio) {
                for (byte[] chunk : t.pendingAudio) t.writeAudio(chunk);
                t.pendingAudio.clear();
                t.pendingBytes = 0;
                t.feedingAudio = true;
                t.gateOpen = true;
            }
            t.postLog("active");
        } catch (Exception e) {
            Log.e(TAG, "门控开启失败: " + e.getMessage(), e);
            t.postError("门控开启失败: " + e.getMessage());
        } finally {
            t.gateOpening = false;
        }
    }

    // 能量 VAD：帧 RMS 归一化后与 threshold 的 1/10 比较
    private boolean isVoice(byte[] pcm, int len) {
        long sum = 0;
        int samples = len / 2;
        if (samples == 0) return false;
        for (int i = 0; i + 1 < len; i += 2) {
            int s = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            sum += (long) s * s;
        }
        double rms = Math.sqrt(sum / (double) samples) / 32768.0;
        return rms > session.threshold / 10.0;
    }
}
