/*
 * Adapts Azure speech translation and, in a second role, dispatches listener events in order; kind
 * picks the role, and the shared fields mean different things in each role. In kind 1 a caller
 * assigns the language fields, context and lock, then calls initRecognizer. Next, warmUpConnection
 * starts capture, either as gated local listening or as full continuous recognition.
 * stopRecognition stops it, and release stops it and shuts down the translator's executor. In kind
 * 0, enqueue queues events and flush runs them on one looper thread, with sendEvent doing both;
 * release marks every listener released, reports pending flags through the callback and blocks
 * later addListener calls.
 */
package app.speech;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import app.dispatch2.DispatchRunnable;
import app.imagerec.ImageRecognitionBleHandler;

import com.pelverex.ai.service.AudioCaptureTask;
import com.pelverex.ai.service.AzureSpeechTranslator;
import com.pelverex.ai.service.TranslationListener;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;

import speech.locale.VoiceLocaleTable;

/**
 * Azure语音翻译适配器
 * kind 为 0 时作为监听器集合使用，按顺序在指定线程上分发事件
 */
public final class AzureSpeechController {
    private static final String TAG = "AzureSpeechAdapter";

    // 0：监听器集合；1：Azure语音适配器
    public int kind;

    /**
     * In kind 1, true from a successful warmUpConnection until a successful stopRecognition; in
     * kind 0, set by release, after which addListener ignores new listeners.
     */
    public boolean started;

    // 双向翻译模式标志（监听器集合模式下表示是否检查线程）
    public boolean dualLanguageMode;

    /**
     * Kind 1: the Android Context cast in initRecognizer. Kind 0: the HandlerProvider given to the
     * constructor.
     */
    public Object context;

    /**
     * Kind 1: the AzureSpeechTranslator built by initRecognizer. Kind 0: the HandlerWrapper whose
     * looper thread owns dispatch.
     */
    public Object azureRecognizer;

    /**
     * Kind 1: target language string. Kind 0: the ResultListener used by release.
     */
    public Object primaryTargetLanguage;

    /**
     * Kind 1: source language string for single mode. Kind 0: the CopyOnWriteArraySet of
     * ListenerHolder entries.
     */
    public Serializable primarySourceLanguage;

    /**
     * Kind 1: language A in dual mode. Kind 0: the deque of tasks flush is currently running.
     */
    public Serializable languageA;

    /**
     * Kind 1: language B in dual mode. Kind 0: the deque of tasks enqueued but not yet flushed.
     */
    public Serializable secondarySourceLanguage;

    /**
     * Kind 0: the monitor guarding started against addListener. Kind 1: the TranslationListener
     * told when a task starts.
     */
    public Object lock;

    /**
     * Builds a kind 1 adapter; context, the language fields and lock must be assigned before
     * initRecognizer and warmUpConnection read them.
     */
    public AzureSpeechController() {
        kind = 1;
    }

    public AzureSpeechController(Looper looper, HandlerProvider handlerProvider, ResultListener callback) {
        this(new CopyOnWriteArraySet(), looper, handlerProvider, callback);
    }

    public AzureSpeechController(CopyOnWriteArraySet listeners, Looper looper, HandlerProvider handlerProvider,
            ResultListener callback) {
        kind = 0;
        this.context = handlerProvider;
        this.primarySourceLanguage = listeners;
        this.primaryTargetLanguage = callback;
        lock = new Object();
        languageA = new ArrayDeque<>();
        secondarySourceLanguage = new ArrayDeque<>();
        // The looper's thread becomes the only thread allowed to enqueue, flush and release, which
        // checkThread enforces because dualLanguageMode is set true next.
        azureRecognizer = handlerProvider.createHandler(looper, new MessageCallback(this));
        dualLanguageMode = true;
    }

    /**
     * Ignored once release has set started; taking the same monitor as release keeps an add from
     * slipping in while release clears the set.
     */
    public void addListener(Object listener) {
        Objects.requireNonNull(listener);
        synchronized (lock) {
            if (started) {
                return;
            }
            ((CopyOnWriteArraySet) primarySourceLanguage).add(new ListenerHolder(listener));
        }
    }

    /**
     * Moves pending tasks into the running deque and runs them in order; it must be called on the
     * looper thread.
     */
    public void flush() {
        checkThread();
        ArrayDeque pendingEvents = (ArrayDeque) secondarySourceLanguage;
        if (pendingEvents.isEmpty()) {
            return;
        }
        HandlerWrapper handler = (HandlerWrapper) azureRecognizer;
        // Message 0 is posted at the front only when none is already waiting, so repeated flushes
        // leave at most one queued message for the handler.
        if (!handler.handler.hasMessages(0)) {
            MessageHolder holder = HandlerWrapper.obtainMessageHolder();
            holder.message = handler.handler.obtainMessage(0);
            Message message = holder.message;
            handler.handler.sendMessageAtFrontOfQueue(message);
            holder.recycle();
        }
        ArrayDeque cmdDispatchLoop = (ArrayDeque) languageA;
        boolean isEmpty = cmdDispatchLoop.isEmpty();
        cmdDispatchLoop.addAll(pendingEvents);
        pendingEvents.clear();
        // A non-empty running deque means an outer flush is already looping higher up this same
        // thread's stack; the new tasks are appended and that loop runs them.
        if (!isEmpty) {
            return;
        }
        // Each task is removed only after it runs, so a task that calls sendEvent sees a non-empty
        // deque. For example, running T1 enqueues T2, the nested flush appends T2 and returns,
        // then the outer loop removes T1 and runs T2.
        while (!cmdDispatchLoop.isEmpty()) {
            ((Runnable) cmdDispatchLoop.peekFirst()).run();
            cmdDispatchLoop.removeFirst();
        }
    }

    /**
     * 初始化语音识别器
     */
    public void initRecognizer() {
        // In dual mode, A and B each get a recognition locale and a translation language from
        // VoiceLocaleTable. In single mode the source is used as given and only the target is
        // mapped.
        AzureSpeechTranslator translator = new AzureSpeechTranslator((Context) context);
        azureRecognizer = translator;
        String targetLanguage = (String) primaryTargetLanguage;
        String sourceLanguage = (String) primarySourceLanguage;
        String languageB = (String) secondarySourceLanguage;
        String primaryLanguage = (String) languageA;
        boolean dual = dualLanguageMode;

        // 配置双向翻译模式
        if (dual) {
            String primarySourceLang = VoiceLocaleTable.localeFor(primaryLanguage);
            String primaryTargetLang = VoiceLocaleTable.languageFor(primaryLanguage);
            String secondarySourceLang = VoiceLocaleTable.localeFor(languageB);
            String secondaryTargetLang = VoiceLocaleTable.languageFor(languageB);

            translator.dualLanguageMode = true;
            translator.primaryLanguage = primarySourceLang;
            translator.primaryTarget = primaryTargetLang;
            translator.secondaryLanguage = secondarySourceLang;
            translator.secondaryTarget = secondaryTargetLang;
        } else {
            // 单语言模式
            translator.sourceLanguage = sourceLanguage;
            translator.targetLanguage = VoiceLocaleTable.languageFor(targetLanguage);
        }

        ((AzureSpeechTranslator) azureRecognizer).listener = new ImageRecognitionBleHandler(this, 27);

        if (dual) {
            Log.i(TAG, "Azure双向翻译适配器初始化完成, A: " + primaryLanguage + " <-> B: " + languageB);
        } else {
            Log.i(TAG, "Azure语音翻译适配器初始化完成, 源语言: " + sourceLanguage + ", 目标语言: " + VoiceLocaleTable.languageFor(targetLanguage));
        }
    }

    /**
     * Copies the listener set into the task, so listeners added or removed later do not change who
     * receives this event; the task waits in the pending deque until flush.
     */
    public void enqueue(int what, ModeSwitchController msg) {
        checkThread();
        CopyOnWriteArraySet subscribers = new CopyOnWriteArraySet<>((CopyOnWriteArraySet) primarySourceLanguage);
        ((ArrayDeque) secondarySourceLanguage).add(new DispatchTask(subscribers, what, msg, 0));
    }

    /**
     * 释放：监听器集合模式下通知并清空所有监听器，适配器模式下停止识别并关闭线程池
     */
    public final void release() {
        switch (kind) {
            case 0:
                checkThread();
                synchronized (lock) {
                    // Set under the lock before the listeners are walked, so no addListener can
                    // add a holder that this pass would miss.
                    started = true;
                }
                for (ListenerHolder holder : (CopyOnWriteArraySet<ListenerHolder>) primarySourceLanguage) {
                    ResultListener callback = (ResultListener) primaryTargetLanguage;
                    holder.cancelled = true;
                    // Only holders with pending flags get a final onIterationFinished call, with
                    // the flags built from their builder.
                    if (holder.pending) {
                        holder.pending = false;
                        ResultUpdateTask flags = holder.queue.build();
                        callback.onResult(holder.key, flags);
                    }
                }
                ((CopyOnWriteArraySet) primarySourceLanguage).clear();
                return;
            default:
                {
                    // In kind 1, stopping through stopRecognition clears started when the
                    // translator reports success; the translator is also stopped directly if it is
                    // still capturing.
                    if (started) {
                        stopRecognition();
                    }
                    AzureSpeechTranslator translator = (AzureSpeechTranslator) azureRecognizer;
                    if (translator != null) {
                        if (translator.active) {
                            translator.stopRecognition();
                        }
                        ExecutorService executor = translator.executor;
                        // shutdown refuses new work but lets submitted tasks finish; on a second
                        // release the executor is already shut down and is skipped.
                        if (executor != null && !executor.isShutdown()) {
                            executor.shutdown();
                        }
                    }
                    return;
                }
        }
    }

    public void sendEvent(int what, ModeSwitchController msg) {
        enqueue(what, msg);
        flush();
    }

    /**
     * 启动识别（门控模式：仅启动本地监听，不连接 Azure）
     */
    public boolean warmUpConnection() {
        // Returns false when already started, when capture is already running, or when any start
        // step fails. It returns true only once the recorder and capture thread are running.
        boolean alreadyStarted = this.started;
        boolean success = false;
        if (alreadyStarted) {
            return false;
        }
        AzureSpeechTranslator translator = (AzureSpeechTranslator) azureRecognizer;
        if (translator.active) {
            Log.w("AzureSpeechTranslation", "识别正在进行中");
        } else if (translator.energyVadMode) {
            try {
                translator.minSpeechMillis = 300.0;
                translator.initVad();
                // Requests 16 kHz mono 16-bit PCM with twice the minimum buffer size, giving
                // headroom over the smallest size the device accepts.
                int bufferSize = AudioRecord.getMinBufferSize(16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                translator.audioRecord = new AudioRecord(
                        MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                        AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize * 2);
                // A recorder that failed to initialize cannot record, so gate resources are
                // released and the call reports failure.
                if (translator.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                    Log.e("AzureSpeechTranslation", "门控模式 AudioRecord 初始化失败");
                    translator.cleanupGateMode();
                } else {
                    // Voice and gate state are reset so detection starts fresh rather than from a
                    // previous session.
                    translator.voiceActive = false;
                    translator.voiceStartMs = 0L;
                    translator.gateOpening = false;
                    translator.gateOpen = false;
                    translator.lastActivityTime = 0L;
                    // Cleared under the queue's own monitor, the same one any other code touching
                    // pendingAudio must hold.
                    synchronized (translator.pendingAudio) {
                        translator.pendingAudio.clear();
                        translator.pendingBytes = 0;
                    }
                    translator.audioRecord.startRecording();
                    // From here capturing is true, so another warmUpConnection takes the
                    // in-progress branch and release will stop the translator.
                    translator.active = true;
                    translator.captureThread = new Thread(new AudioCaptureTask(translator, 4), "GateRecordingThread");
                    translator.captureThread.start();
                    if (translator.listener != null) {
                        translator.mainHandler.post(new AudioCaptureTask(translator, 1));
                    }
                    // Locale.US keeps a dot as the decimal separator on every device; a threshold
                    // of 0.5 is sent as "threshold:0.50".
                    translator.postLog("threshold:".concat(String.format(Locale.US, "%.2f", translator.threshold)));
                    translator.postLog("listening");
                    Log.i("AzureSpeechTranslation", "门控模式已启动：本地监听中（未连接 Azure）");
                    success = true;
                }
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.u(e, new StringBuilder("门控模式启动失败: "),
                        "AzureSpeechTranslation", e);
                // Clears capturing before cleanup, so a failed start does not look like capture in
                // progress.
                translator.active = false;
                translator.cleanupGateMode();
            }
        } else {
            try {
                // Nothing is recorded unless createRecognizer succeeds; a false return just leaves
                // success false.
                if (translator.createRecognizer()) {
                    int bufferSize = AudioRecord.getMinBufferSize(16000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    translator.audioRecord = new AudioRecord(
                            MediaRecorder.AudioSource.VOICE_COMMUNICATION, 16000,
                            AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                            bufferSize * 2);
                    if (translator.audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        Log.e("AzureSpeechTranslation", "AudioRecord初始化失败");
                        translator.postError("音频录制器初始化失败");
                        translator.audioRecord.release();
                        translator.audioRecord = null;
                        translator.closeResources();
                    } else {
                        translator.audioRecord.startRecording();
                        translator.active = true;
                        // The capture thread is given the same minimum buffer size the recorder
                        // was sized from.
                        translator.captureThread = new Thread(new DispatchRunnable(bufferSize, 18, translator));
                        translator.captureThread.setName("AzureSpeechRecordingThread");
                        translator.captureThread.start();
                        translator.recognizer.startContinuousRecognitionAsync();
                        if (translator.dualLanguageMode) {
                            Log.i("AzureSpeechTranslation", "Azure双向翻译识别已启动, A: " + translator.primaryLanguage
                                    + " <-> B: " + translator.secondaryLanguage);
                        } else {
                            Log.i("AzureSpeechTranslation", "Azure语音翻译识别已启动, 源语言: " + translator.sourceLanguage
                                    + ", 目标语言: " + translator.targetLanguage);
                        }
                        success = true;
                    }
                }
            } catch (Exception e) {
                Log.e("AzureSpeechTranslation", "启动识别失败: " + e.getMessage(), e);
                // Network failures get a NETWORK_ERROR-prefixed message so they can be told apart
                // from other start failures; either way resources are closed.
                if (AzureSpeechTranslator.isNetworkError(e)) {
                    translator.postError("NETWORK_ERROR:网络连接失败，无法使用翻译服务，请检查网络设置");
                } else {
                    translator.postError("启动识别失败: " + e.getMessage());
                }
                translator.closeResources();
            }
        }
        if (success) {
            this.started = true;
            // The task id is the current time in milliseconds after a fixed prefix, for example
            // azure_task_1700000000000.
            String msgData = "azure_task_" + System.currentTimeMillis();
            TranslationListener listener = (TranslationListener) lock;
            if (listener != null) {
                listener.onTaskStarted(msgData);
            }
        }
        return success;
    }

    /**
     * 停止识别
     */
    public boolean stopRecognition() {
        // started is cleared only when the translator reports that it stopped, so a failed stop
        // leaves this adapter still marked started.
        if (!started) {
            return false;
        }
        boolean stopped = ((AzureSpeechTranslator) azureRecognizer).stopRecognition();
        if (stopped) {
            started = false;
        }
        return stopped;
    }

    /**
     * Active only when dualLanguageMode is true; Checks.checkState is then given whether the
     * current thread is the handler's looper thread.
     */
    public void checkThread() {
        if (!dualLanguageMode) {
            return;
        }
        Checks.checkState(Thread.currentThread() == ((HandlerWrapper) azureRecognizer).handler.getLooper().getThread());
    }
}
