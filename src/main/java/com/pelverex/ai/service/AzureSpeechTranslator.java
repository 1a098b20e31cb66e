/*
 * Translates live 16 kHz mono PCM speech with the Azure Speech SDK's TranslationRecognizer, which
 * reads from a push stream instead of a microphone. createRecognizer builds the config, the push
 * stream and the recognizer, then attaches handlers for the recognizer's five events. writeAudio
 * forwards bytes to whatever push stream gateStream currently holds. stopRecognition tears things
 * down in a fixed order: recorder and capture thread, push stream, recognizer with a bounded wait,
 * then VAD state, and finally notifies the listener on the main thread. In dual-language mode
 * extractTranslation picks the translation direction from the detected language, and
 * adjustThreshold moves the Silero VAD threshold between sessions depending on whether the last
 * one produced a result.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.imagerec.ImageRecognitionBleHandler;

import com.k2fsa.sherpa.onnx.SileroVadModelConfig;
import com.k2fsa.sherpa.onnx.Vad;
import com.k2fsa.sherpa.onnx.VadModelConfig;
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageResult;
import com.microsoft.cognitiveservices.speech.PropertyId;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.audio.AudioInputStream;
import com.microsoft.cognitiveservices.speech.audio.AudioStreamFormat;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognitionResult;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.pelverex.ai.util.RemoteAiConfig;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * All fields are public and mutable, and this instance is passed to the event handlers and posted
 * tasks, so its state is shared with them.
 */
public final class AzureSpeechTranslator {

    private static final String TAG = "AzureSpeechTranslation";
    /**
     * Audio format shared by the push stream and the VAD: 16000 samples/s × 2 bytes × 1 channel =
     * 32000 bytes per second of audio.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int SAMPLE_BITS = 16;
    private static final int CHANNELS = 1;

    // Azure语音服务配置
    public String sourceLanguage = "zh-CN";
    /**
     * Read only in createRecognizer when dualLanguageMode is false, so a change takes effect with
     * the next recognizer.
     */
    public String targetLanguage = "en";

    // 双向翻译模式：自动检测两种语言并分别翻译到对应目标
    public boolean dualLanguageMode = false;
    /**
     * Speech detected as primaryLanguage is translated to secondaryTarget and the other way round,
     * as chosen in extractTranslation; both targets are requested so either can be returned.
     */
    public String primaryLanguage = "zh-CN";    // A 方向源语言
    public String primaryTarget = "zh-Hans";    // A 方向目标
    public String secondaryLanguage = "en-US";  // B 方向源语言
    public String secondaryTarget = "en";       // B 方向目标

    // 识别组件
    public final Context             context;
    public final Handler             mainHandler;
    public final ExecutorService     executor;
    public       SpeechTranslationConfig speechConfig;
    public       TranslationRecognizer   recognizer;
    public       AudioConfig             audioConfig;
    public       PushAudioInputStream    audioStream;
    public       AutoDetectSourceLanguageConfig autoDetectConfig;
    public       ImageRecognitionBleHandler listener;
    public       AudioRecord             audioRecord;
    public       Thread                  captureThread;

    // 状态
    public boolean sessionOpen = false;
    /**
     * Re-entry guard for stopRecognition; its finally block clears it, so a failed stop does not
     * block later ones.
     */
    public boolean stopping    = false;  // 是否正在停止识别
    public volatile boolean active = false;

    // ---- VAD 门控模式 ----
    public boolean     energyVadMode     = false;
    // VAD 模型 (sherpa-onnx Silero VAD, CPU, 16kHz)
    public Vad     vad;
    /**
     * Latches after the first failed model load, so initVad stops trying; no method here clears
     * it.
     */
    public boolean vadLoadFailed      = false;
    // 语音段最小时长阈值(毫秒)
    public double  minSpeechMillis    = 300.0;
    public volatile boolean feedingAudio  = false;  // 是否正在向Azure推流
    public volatile boolean released = false;  // 上行静音：为 true 时采集到的音频不推给 Azure
    public volatile boolean vadStopRequested = false; // 收到停止信号
    // 门控状态：当前是否有人声、人声起始时间、门正在打开、门已打开
    public volatile boolean voiceActive  = false;
    public volatile long    voiceStartMs = 0L;
    public volatile boolean gateOpening  = false;
    public volatile boolean gateOpen     = false;
    // 待发送音频缓存
    public final ArrayDeque<byte[]> pendingAudio  = new ArrayDeque<>();
    /**
     * Total byte size of the chunks queued in pendingAudio; it is zeroed together with the deque
     * while the deque's monitor is held.
     */
    public int   pendingBytes = 0;

    public volatile boolean canceledByError  = false;
    public volatile long    errorCount       = 0L;
    // ---- 静音阈值动态调整 ----
    public volatile float   threshold                = 0.6f;
    /**
     * Sets the direction of the next adjustThreshold step: down 0.05 when true, up 0.05 when
     * false.
     */
    public volatile boolean lastHadResult            = false;                  // 本次会话是否已有识别结果
    public volatile boolean sessionAborted           = false;                  // 本次会话是否异常结束，异常则跳过动态调整
    public volatile boolean thresholdDirty           = false;                  // 阈值已变更标记
    public volatile long    lastActivityTime         = 0L;

    /**
     * The single-thread executor runs submitted background work one task at a time, and the
     * main-looper Handler is where listener-facing tasks are posted.
     */
    public AzureSpeechTranslator(Context context) {
        this.context = context;
        mainHandler = new Handler(Looper.getMainLooper());
        executor = Executors.newSingleThreadExecutor();
    }

    /**
     * 创建识别会话：配置语音参数并创建新的识别器
     */
    public final boolean createRecognizer() {
        // Only builds the recognizer and does not start recognition; each call overwrites the
        // config, stream and recognizer fields, so the previous session should already be stopped.
        try {
            speechConfig = SpeechTranslationConfig.fromSubscription(
                "YOUR_AZURE_SPEECH_KEY", RemoteAiConfig.getConfig("azure_region", "chinanorth3"));

            // Declares raw PCM at SAMPLE_RATE, SAMPLE_BITS and CHANNELS; bytes later written into
            // the stream must use exactly this layout.
            audioStream = AudioInputStream.createPushStream(
                AudioStreamFormat.getWaveFormatPCM(
                    SAMPLE_RATE,
                    (short) SAMPLE_BITS,
                    (short) CHANNELS)
                );

            audioConfig = AudioConfig.fromStreamInput(audioStream);

            // 语音识别语言配置
            if (dualLanguageMode) {
                // Both targets are requested for every utterance so that extractTranslation can
                // choose one per detected language afterwards.
                speechConfig.addTargetLanguage(primaryTarget);
                speechConfig.addTargetLanguage(secondaryTarget);
                // The 1000 ms value is repeated in the log message below, so the two must be
                // changed together.
                speechConfig.setProperty(
                    PropertyId.Speech_SegmentationSilenceTimeoutMs,
                    "1000");  // 静音1秒即断句
                // Auto-detection candidates are limited to the two source languages, and the
                // detected one is read back in extractTranslation.
                autoDetectConfig = AutoDetectSourceLanguageConfig.fromLanguages(
                    Arrays.asList(primaryLanguage, secondaryLanguage));
                recognizer = new TranslationRecognizer(speechConfig, autoDetectConfig, audioConfig);
                Log.i(TAG, "Azure双向翻译配置: A=" + primaryLanguage + "/" + primaryTarget
                    + ", B=" + secondaryLanguage + "/" + secondaryTarget
                    + ", 静音断句=1000ms, 语言检测=每句重开会话");
            } else {
                // Single mode uses a fixed source language and one target, and no auto-detection
                // config is passed to the recognizer.
                speechConfig.setSpeechRecognitionLanguage(sourceLanguage);
                speechConfig.addTargetLanguage(targetLanguage);
                recognizer = new TranslationRecognizer(speechConfig, audioConfig);
            }
            // 识别中事件
            TranslationRecognizer r = recognizer;
            // Each event gets its own handler bound to this translator and to recognizer r, and an
            // int code tells them apart: 0 recognizing, 1 recognized, 2 canceled, 3 session
            // started, 4 session stopped.
            r.recognizing.addEventListener(new TranslationEventHandler(this, r, 0));

            // 识别结果事件

            r.recognized.addEventListener(new TranslationEventHandler(this, r, 1));

            // 错误/取消事件

            r.canceled.addEventListener(new TranslationEventHandler(this, r, 2));

            r.sessionStarted.addEventListener(new TranslationEventHandler(this, r, 3));

            r.sessionStopped.addEventListener(new TranslationEventHandler(this, r, 4));

            return true;

        } catch (Exception e) {
            Log.e(TAG, "创建识别会话失败: " + e.getMessage(), e);
            // Releases whatever was built before the failure, so a half-built session does not
            // keep its native handles.
            closeResources();
            return false;
        }
    }

    // ==================== 会话管理 ====================

    /**
     * 重置会话状态：清空pendingAudio，释放VAD模型
     */
    public final void resetSession() {
        feedingAudio = false;
        // With gateStream null, any later writeAudio call drops its audio at once.
        gateStream   = null;
        // Releasing the VAD here means the next initVad rebuilds it with the current threshold,
        // which is how adjustThreshold changes reach the model.
        if (vad != null) {
            try { vad.release(); } catch (Throwable ignored) {}
            vad = null;
        }
        // pendingAudio is guarded by its own monitor; clearing it and zeroing pendingBytes in one
        // block keeps the two consistent for other threads.
        synchronized (pendingAudio) {
            pendingAudio.clear();
            pendingBytes = 0;
        }
    }

    /**
     * 门控模式启动失败时释放录音与采集线程，并清空门控状态和待发送缓存
     */
    public final void cleanupGateMode() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (Exception ignored) {}
            try {
                audioRecord.release();
            } catch (Exception ignored) {}
            audioRecord = null;
        }
        Thread thread = captureThread;
        captureThread = null;
        if (thread != null) thread.interrupt();
        voiceActive  = false;
        voiceStartMs = 0L;
        gateOpening  = false;
        gateOpen     = false;
        resetSession();
    }

    public volatile PushAudioInputStream gateStream;   // 门控写入的推送流

    public final void writeAudio(byte[] data) {
        // Reads the volatile field once into a local, so a concurrent reset to null between the
        // check and the write cannot cause a NullPointerException.
        PushAudioInputStream s = gateStream;
        if (s == null) return; // 会话已关闭，丢弃音频
        try {
            s.write(data);
        } catch (Exception e) {
            // On a failed write the chunk is dropped and only logged, and the caller gets no
            // signal.
            Log.w(TAG, "门控推流写入失败: " + e.getMessage());
        }
    }

    /**
     * 停止识别：停止录音与推流 + 关闭识别器
     */
    public final boolean stopRecognition() {
        // A second call made while a stop is running returns false at once without touching any
        // state.
        if (stopping) return false;
        stopping = true;
        sessionOpen = false;

        // In gate mode these are cleared first, so writeAudio stops pushing into a stream that is
        // about to be closed.
        if (energyVadMode) {
            vadStopRequested = true;
            feedingAudio     = false;
            gateStream       = null;
        }

        try {
            // 1. 停录音与录音线程
            if (audioRecord != null) {
                // Failures are only logged, and the field is cleared either way, so a broken
                // recorder does not stop the rest of the teardown.
                try {
                    audioRecord.stop();
                    audioRecord.release();
                } catch (Exception e) {
                    Log.w(TAG, "停止AudioRecord异常: " + e.getMessage());
                }
                audioRecord = null;
            }

            // Takes and clears the reference before joining. The join waits at most 1000 ms, and
            // teardown continues even if the thread is still alive.
            Thread thread = captureThread;
            captureThread = null;
            if (thread != null) {
                thread.interrupt();
                try {
                    thread.join(1000);
                } catch (InterruptedException ignored) {
                    // Restores the calling thread's interrupt flag, which catching
                    // InterruptedException cleared.
                    Thread.currentThread().interrupt();
                }
            }
            // 2. 关闭推流
            PushAudioInputStream streamToClose = audioStream;
            audioStream = null;
            if (streamToClose != null) {
                try { streamToClose.close(); } catch (Exception ignored) {}
            }

            // 3. 停止Azure识别器（最多等待1500ms）
            TranslationRecognizer recToClose = recognizer;
            if (recToClose != null) {
                try {
                    // Blocks the caller for at most 1500 ms; after a timeout or any error,
                    // execution still goes on to release the recognizer in the background.
                    recToClose.stopContinuousRecognitionAsync().get(1500, TimeUnit.MILLISECONDS);
                } catch (TimeoutException e) {
                    Log.w(TAG, "停止翻译识别器超时(1500ms)，转后台关闭");
                } catch (Exception e) {
                    Log.w(TAG, "停止翻译识别器异常: " + e.getMessage() + "，转后台关闭");
                }
                // 引用先置 null，原生资源放到后台线程释放，不阻塞当前线程
                final TranslationRecognizer recognizerToClose = recognizer;
                final AudioConfig audioConfigToClose = audioConfig;
                final SpeechTranslationConfig speechConfigToClose = speechConfig;
                final AutoDetectSourceLanguageConfig autoDetectToClose = autoDetectConfig;
                recognizer = null;
                audioConfig = null;
                speechConfig = null;
                autoDetectConfig = null;
                Thread cleanup = new Thread(() -> {
                    if (recognizerToClose != null) { try { recognizerToClose.close(); } catch (Exception ignored) {} }
                    if (audioConfigToClose != null) { try { audioConfigToClose.close(); } catch (Exception ignored) {} }
                    if (speechConfigToClose != null) { try { speechConfigToClose.close(); } catch (Exception ignored) {} }
                    if (autoDetectToClose != null) { try { autoDetectToClose.close(); } catch (Exception ignored) {} }
                }, "azure-translation-cleanup");
                cleanup.setDaemon(true);
                cleanup.start();
            } else {
                // Without a recognizer, the remaining objects are closed synchronously on this
                // thread.
                closeResources();
            }

            // 4. 释放VAD与会话缓存
            if (energyVadMode) {
                // Gate-mode VAD and pending-audio state is cleared only when gate mode is on.
                resetSession();
            }

            if (listener != null) {
                // Posted to the main looper, so the listener is notified on the UI thread; code 3
                // selects which action AudioCaptureTask runs.
                mainHandler.post(new AudioCaptureTask(this, 3));
            }
            Log.i(TAG, "Azure语音翻译识别已停止");
        } catch (Exception e) {
            Log.e(TAG, "停止识别失败: " + e.getMessage(), e);
            closeResources();
            return false;
        } finally {
            // Always clears the guard, even after a failure, so the next stop call can proceed.
            stopping = false;
        }
        return true;
    }

    /**
     * Closes each object at most once, nulls it and swallows errors, so calling this repeatedly
     * does no harm.
     */
    public final void closeResources() {
        if (audioStream != null) {
            try { audioStream.close(); } catch (Exception e) {}
            audioStream = null;
        }
        if (audioConfig != null) {
            try { audioConfig.close(); } catch (Exception e) {}
            audioConfig = null;
        }
        if (recognizer != null) {
            try { recognizer.close(); } catch (Exception e) {}
            recognizer = null;
        }
        if (autoDetectConfig != null) {
            try { autoDetectConfig.close(); } catch (Exception e) {}
            autoDetectConfig = null;
        }
        if (speechConfig != null) {
            try { speechConfig.close(); } catch (Exception e) {}
            speechConfig = null;
        }
    }

    public final void postLog(String msg) {
        if (listener != null) {
            // Runs on the main thread through ViewUpdateTask: code 0 here for log messages, code 1
            // in postError for errors, and nothing is posted when no listener is set.
            mainHandler.post(new ViewUpdateTask(this, msg, 0));
        }
    }

    public final void postError(String msg) {
        if (listener != null) {
            mainHandler.post(new ViewUpdateTask(this, msg, 1));
        }
    }

    public final void initVad() {
        // Returns at once if a model is already loaded or an earlier load failed, so repeated
        // calls are cheap.
        if (vad != null || vadLoadFailed) return;
        try {
            // threshold is read only here, so later changes apply once the VAD is released and
            // rebuilt; a 512-sample window at 16000 Hz covers 32 ms.
            SileroVadModelConfig sileroConfig = new SileroVadModelConfig(
                    "silero_vad.onnx", // assets 中的模型文件
                    threshold,   // threshold：语音概率阈值
                    0.35f,       // minSilenceDuration（秒）
                    0.25f,       // minSpeechDuration（秒）
                    512,         // windowSize
                    5.0f         // maxSpeechDuration（秒）
            );
            VadModelConfig config = new VadModelConfig(sileroConfig, SAMPLE_RATE, 1, "cpu", false);
            vad = new Vad(context.getAssets(), config);
            Log.i(TAG, "Silero VAD 模型已加载");
        } catch (Throwable e) {
            vadLoadFailed = true;
            Log.e(TAG, "Silero VAD 加载失败，回退能量 VAD: " + e);
        }
    }

    /**
     * Never returns null: a null result, key or map, or a missing entry, all give an empty string.
     */
    public static String getTranslation(TranslationRecognitionResult result, String key) {
        if (result == null || key == null) return "";
        Map<String, String> map = result.getTranslations();
        if (map == null) return "";
        String value = map.get(key);
        return value != null ? value : "";
    }

    public final void adjustThreshold() {
        if (sessionAborted) {
            Log.i(TAG, "动态阈值: 本次会话异常结束，跳过调整");
            return;
        }
        float old = threshold;
        // Steps 0.05 toward 0.6 after a session with a result and toward 0.85 after one without.
        // For example, 0.60 with no result becomes 0.65, while 0.60 with a result stays 0.60, and
        // the method then returns without marking anything dirty.
        float next = lastHadResult ? Math.max(0.6f, old - 0.05f) : Math.min(0.85f, old + 0.05f);
        if (Math.abs(next - old) < 0.001f) return;
        // Rounds to two decimals so that repeated float steps do not drift, for example 0.6499999
        // becomes 0.65.
        next = Math.round(next * 100f) / 100f;
        threshold      = next;
        thresholdDirty = true;
        postLog("threshold:" + String.format(Locale.US, "%.2f", next));
        com.baidu.mapapi.map.f_2.x(new StringBuilder("动态阈值: ").append(old).append(" -> ").append(next),
                lastHadResult ? "（有识别结果，回落）" : "（无结果，判为噪声）", TAG);
    }

    /**
     * 判断异常是否由网络问题引起
     * 通过检查异常消息关键词识别连接及网络错误
     */
    public static boolean isNetworkError(Exception e) {
        if (e == null) return false;
        final String msg = e.getMessage();
        // 先排除参数/语言不支持类错误
        if (msg != null && isUnsupportedMessage(msg)) return false;
        // 检查异常消息关键词
        if (msg != null) {
            String lower = msg.toLowerCase();
            // Plain substring matching on the lowercased message; for example "Connection refused"
            // matches on connection.
            if (lower.contains("connection") || lower.contains("network") ||
                lower.contains("timeout") || lower.contains("unreachable") ||
                lower.contains("resolve") || lower.contains("refused") ||
                lower.contains("socket") || lower.contains("ioexception") ||
                lower.contains("unknownhost") || lower.contains("connectexception") ||
                lower.contains("socketexception") || lower.contains("ssl") ||
                lower.contains("dns") || lower.contains("offline")) {
                return true;
            }
        }
        // 递归检查 cause
        Throwable cause = e.getCause();
        // Walks the cause chain recursively with the same exclusion and keyword tests at each
        // level; a cause that is not an Exception, such as an Error, ends the search with false.
        if (cause instanceof Exception) return isNetworkError((Exception) cause);
        return false;
    }

    /**
     * 判断错误消息是否为参数无效或语言不支持类错误
     */
    public static boolean isUnsupportedMessage(String msg) {
        if (msg == null || msg.isEmpty()) return false;
        String lower = msg.toLowerCase(java.util.Locale.ROOT);
        // The status prefix is matched case-sensitively against the original message; the other
        // phrases are matched against the lowercased copy.
        return msg.contains("Status(StatusCode=") ||
            lower.contains("invalidargument") ||
            lower.contains("doesn't support") ||
            lower.contains("unsupported language") ||
            lower.contains("unsupported voice") ||
            lower.contains("invalid 'language'") ||
            lower.contains("language identification doesn't support");
    }

    /**
     * 按检测到的源语言取对应方向的译文，取不到时回退任意非空译文
     */
    public final String extractTranslation(TranslationRecognitionResult result) {
        if (result == null) return "";
        String detectedLanguage = null;
        try {
            // If reading the detected language throws or yields nothing, detectedLanguage stays
            // null and the text-based fallback below decides the direction.
            AutoDetectSourceLanguageResult detectedResult = AutoDetectSourceLanguageResult.fromResult(result);
            if (detectedResult != null) detectedLanguage = detectedResult.getLanguage();
        } catch (Exception e) {
            Log.w(TAG, "自动检测语言结果不可用: " + e.getMessage());
        }
        // 目标语言根据识别结果语言定向：识别为B方向源语言→翻译为A方向目标，识别为A方向源语言→翻译为B方向目标
        String targetCode;
        // equalsIgnoreCase returns false for a null detectedLanguage, so a missing detection falls
        // through to the script check.
        if (secondaryLanguage != null && secondaryLanguage.equalsIgnoreCase(detectedLanguage)) {
            targetCode = primaryTarget;
        } else if (primaryLanguage != null && primaryLanguage.equalsIgnoreCase(detectedLanguage)) {
            targetCode = secondaryTarget;
        } else {
            // 自动检测未给出语言时，回退按文本是否含中文推断（含CJK视为中文语境）
            String text = result.getText();
            boolean zhContext = false;
            if (text != null) {
                for (int i = 0; i < text.length(); i++) {
                    char zhContextChar = text.charAt(i);
                    // Range U+4E00 to U+9FFF, the CJK Unified Ideographs block. One such character
                    // is enough, so "OK好的" counts as Chinese and gets secondaryTarget.
                    if (zhContextChar >= '一' && zhContextChar <= '鿿') {
                        zhContext = true;
                        break;
                    }
                }
            }
            targetCode = zhContext ? secondaryTarget : primaryTarget;
            Log.w(TAG, "自动检测语言为空，按文本脚本回退: detected=" + detectedLanguage + ", target=" + targetCode);
        }
        Log.d(TAG, "双向翻译结果: text=" + result.getText() + ", detected=" + detectedLanguage + ", targetCode=" + targetCode + ", translations=" + result.getTranslations());
        // If the chosen direction has no text, any non-empty translation is returned instead,
        // which may be in the other target language; the result is empty only when every entry is
        // empty.
        String text = getTranslation(result, targetCode);
        if (!text.isEmpty()) return text;
        // 兜底：取任意非空译文
        Map<String, String> translations = result.getTranslations();
        if (translations != null) {
            for (String value : translations.values()) {
                if (value != null && !value.isEmpty()) return value;
            }
        }
        return "";
    }

}
