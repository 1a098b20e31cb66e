/*
 * Coordinates text-to-speech playback through shared static state, so that only one utterance
 * plays at a time. speak increments requestId, records the caller's callback and stops any current
 * player. It then gives the text, the "cn" language code and a TaggedHolder carrying the id and
 * callback to TtsDeviceSession. The player listeners later compare their captured id with
 * requestId and call runCallback only for the newest request. releasePlayer and deleteAudioFile
 * clear currentPlayer or currentFile only when given that exact object.
 */
package com.pelverex.ai.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import app.dispatch2.TaggedHolder;
import com.pelverex.ai.service.TtsDeviceSession;

import java.io.File;

/**
 * 文本转语音播放公用方法：播放结束（或出错）并删除音频文件后执行回调。
 * 播放前自动停止当前播放，防止多个 MediaPlayer 同时播放。
 */
public abstract class TtsPlayer {

    private static final String TAG = "VoiceSpeak";
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    // 当前播放的 MediaPlayer 和音频文件，用于停止上一次播放
    public static MediaPlayer currentPlayer;
    public static File currentFile;

    // 请求ID：每次 speak 调用递增，回调时校验，忽略过期请求的回调
    public static int requestId = 0;
    // 当前待执行的回调
    public static Runnable currentCallback;

    /**
     * 根据文本内容生成语音并播放，播放完成后删除音频文件并执行 onComplete
     *
     * @param context      上下文
     * @param text         要转为语音的文本
     * @param onComplete   播放结束（或出错/无需播放）后的回调
     */
    public static void speak(Context context, String text, Runnable onComplete) {
        // With a null context or empty text, the callback runs at once. requestId is not
        // incremented and the current playback keeps going.
        if (context == null || TextUtils.isEmpty(text)) {
            runCallback(onComplete);
            return;
        }

        Context appContext = context.getApplicationContext();
        // 生成新请求ID，用于识别过期的异步回调
        int myId = ++requestId;
        // The previous currentCallback is overwritten here, not run.
        currentCallback = onComplete;
        // 每次触发新播放前，先停止上一次还没播完的声音
        stopPlayback();

        // This check comes after requestId was advanced and playback stopped, so even when TTS is
        // skipped, an older request's callback can no longer fire.
        if (!TtsDeviceSession.getInstance().connected) {
            Log.w(TAG, "TTS 未初始化，跳过朗读");
            runCallback(onComplete);
            return;
        }
        TtsDeviceSession.getInstance().speak(text, "cn", new TaggedHolder(myId, onComplete, appContext, 9));
    }

    public static void stopPlayback() {
        if (currentPlayer != null) {
            try {
                // Any exception from isPlaying or stop is swallowed, so the release and file
                // deletion below still happen.
                if (currentPlayer.isPlaying()) {
                    currentPlayer.stop();
                }
            } catch (Exception ignored) {
            }
            releasePlayer(currentPlayer);
        }
        // Runs even when there is no player, so a leftover file is still removed.
        deleteAudioFile(currentFile);
    }

    // 执行回调（忽略 null），若为当前待执行回调则先清除
    public static void runCallback(Runnable callback) {
        if (callback == null) {
            return;
        }
        // currentCallback is cleared before run(). A callback that starts a new speak can then set
        // the next callback without it being wiped afterward.
        if (currentCallback == callback) {
            currentCallback = null;
        }
        callback.run();
    }

    public static void releasePlayer(MediaPlayer player) {
        if (player == null) {
            return;
        }
        try {
            // reset and release each sit in their own try, so a failing reset does not skip
            // release.
            player.reset();
        } catch (Exception ignored) {
        }
        try {
            player.release();
        } catch (Exception ignored) {
        }
        if (currentPlayer == player) {
            currentPlayer = null;
        }
    }

    public static void deleteAudioFile(File file) {
        if (file != null && file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
        if (currentFile == file) {
            currentFile = null;
        }
    }
}
