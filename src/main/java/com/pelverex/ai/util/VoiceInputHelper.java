/*
 * Ends a voice-input session for a music-creation screen and, on success, writes the recognized
 * text into that screen's input field. All state is static and shared. isIdle stops a session from
 * being finished twice, activeHolder and activeActivity tie the session to one screen, and
 * currentSession is the open recognizer. Each finishing path flips isIdle to true, cancels
 * timeoutRunnable on mainHandler, clears pendingText and the holder, and then passes the
 * recognizer to closeSession. The activity's views are touched only after that shared cleanup.
 */
package com.pelverex.ai.util;

import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.BaseActivity;

import app.callbacks.BackgroundTask;
import joiner.TextJoiner;
import com.pelverex.ai.MusicCreationActivity;
import com.pelverex.ai.MusicCreationHolder;
import com.pelverex.ai.service.AzureSpeechRecognizer;
import com.pelverex.ai.service.SpeechTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 语音输入 Helper：管理 MusicCreationActivity 的语音识别会话、超时与结果填入。
 *
 * 单例状态：
 * - activeHolder：当前正在接收输入的 MusicCreationHolder（为 null 表示空闲）
 * - currentSession：当前打开的 AzureSpeechRecognizer
 * - pendingText：录音过程中的临时识别文本
 * - isIdle：原子标记，防止重入
 */
public abstract class VoiceInputHelper {

    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread means SpeechTask shutdown jobs from closeSession run one at a time, in the
     * order they were submitted.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();

    // ---- 单例状态 ----
    public static AzureSpeechRecognizer currentSession;
    public static String pendingText = "";
    public static MusicCreationHolder activeHolder;
    public static Object activeActivity; // 绑定到哪个 Activity（用于生命周期校验）
    /**
     * True means no session is being handled. The finish methods proceed only when they win the
     * false-to-true switch, so a late result after a release or another finish is ignored.
     */
    public static final AtomicBoolean isIdle = new AtomicBoolean(true);

    public static final BackgroundTask timeoutRunnable = new BackgroundTask(15);

    /**
     * 释放仅属于指定 Activity 的 voice 状态。
     * 仅当录音正由该 Activity 持有时才执行清理，避免误伤其他页面。
     */
    public static void releaseForActivity(BaseActivity activity) {
        // This is an identity comparison. A different or null activity leaves everything
        // untouched, so a page being torn down cannot end a session that another page holds.
        if (activity != activeActivity) return;
        if (isIdle.get()) return;

        isIdle.set(true);
        mainHandler.removeCallbacks(timeoutRunnable);
        pendingText = "";
        activeHolder = null;
        activeActivity = null;
        closeSession();
    }

    /**
     * 录音完成：将识别文本填入输入框。
     */
    public static void finishWithText(String text) {
        // Only the first finish call after a session starts gets past this check. Any later
        // finishWithText or finishWithMessage returns without changing state or views.
        if (!isIdle.compareAndSet(false, true)) return;

        mainHandler.removeCallbacks(timeoutRunnable);
        pendingText = "";

        // The holder is copied before the shared field is cleared, so the view updates below use
        // it after the static state is already reset.
        MusicCreationHolder holder = activeHolder;
        activeHolder = null;
        closeSession();

        if (holder == null) return;
        MusicCreationActivity activity = holder.activity;

        activity.setInputEnabled(false);
        activity.resetInput();

        // A null or whitespace-only result counts as not heard: a toast is shown and the field
        // stays as resetInput left it.
        String normalized = text == null ? "" : text.trim();
        if (normalized.isEmpty()) {
            activity.showToast("没听清，再试一次");
            return;
        }

        String currentText = activity.inputField.getText() == null
                ? ""
                : com.baidu.mapapi.map.f_2.i(activity.inputField);
        // Example: if the field holds "你好。", the last char '。' is in the punctuation set, so the
        // join separator is empty. If it holds "你好", the separator is '，'.
        if (!currentText.isEmpty()) {
            char last = currentText.charAt(currentText.length() - 1);
            boolean hasPunc = "。！？，；、,.!?;".indexOf(last) >= 0;
            normalized = TextJoiner.join(refreshReviews.MessageCodeMapper.mapCode(currentText), hasPunc ? "" : "，", normalized);
        }

        activity.inputField.setText(normalized);
        // Moves the cursor to the end of the combined text.
        activity.inputField.setSelection(activity.inputField.getText().length());
        activity.showToast("已填入语音内容");
    }

    /**
     * 录音结束：仅显示消息，不填入文字。
     */
    public static void finishWithMessage(String message) {
        if (!isIdle.compareAndSet(false, true)) return;

        mainHandler.removeCallbacks(timeoutRunnable);
        pendingText = "";

        MusicCreationHolder holder = activeHolder;
        activeHolder = null;
        closeSession();

        if (holder == null) return;
        MusicCreationActivity activity = holder.activity;
        activity.setInputEnabled(false);
        activity.resetInput();
        activity.showToast(message);
    }

    /**
     * 录音中：把临时识别文本显示在输入框的提示里（resetInput 恢复原提示）。
     */
    public static void showPartialText(String text) {
        MusicCreationHolder holder = activeHolder;
        if (holder == null) return;
        holder.activity.inputField.setHint(text);
    }

    // ---- 关闭当前会话 ----

    public static void closeSession() {
        AzureSpeechRecognizer session = currentSession;
        currentSession = null;
        if (session == null) return;
        // The recognizer is handed to a SpeechTask on the background executor, so the caller never
        // blocks on it. The field is nulled first, so a second call finds nothing to close.
        executor.execute(new SpeechTask(session, 2));
    }
}
