/*
 * A floating voice-assistant view that drives the wake, command and idle cycle and routes spoken
 * replies to the right audio output. A wake word moves it into command capture: captureMode
 * becomes 2, "awakened" is broadcast, a one-second recognition suppression window opens and the
 * idle timer restarts. returnToIdle reverses all of this, clears visual-mode memory and asks
 * VoiceWakeForegroundService to reset its recognizer. Replies go through system TextToSpeech,
 * which may first be synthesized to a cache WAV and played by MediaPlayer, or through
 * TtsDeviceSession as the fallback. Eye-massager and bucket helpers store settings in preferences
 * and send broadcasts limited to this app's package.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.g0_2;
import com.pelverex.ai.FileRecord;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.EyeMassagerCommander;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.service.VoiceWakeForegroundService;
import com.pelverex.ai.service.WorkerHolder;
import util.LogUtil;
import app.wake.support.VisualMemory;

import java.io.File;

public final class VoiceCommandView extends LinearLayout {

    private static final String TAG = "DraggableComponent";

    public boolean wakeFlag;
    public final Context context;
    public final DispatchingCallback audioController;

    public final Handler timeoutHandler;
    /**
     * Kept only so cancelScheduledTask has something to drop; it is null when nothing is
     * scheduled.
     */
    public IdleActionRunnable scheduledTask;
    public String currentState;
    public final DispatchingCallback reminderController;
    public final TextView statusText;
    public final DispatchingCallback a2dpRouteCallback;
    public String customPrompt;
    public static final String[] CONTROL_WORDS;

    /**
     * Counts accepted wake events for the hint text; returnToIdle does not reset it, so the count
     * keeps growing across sessions.
     */
    public int wakeState = 0;

    public TextToSpeech tts;
    public boolean ttsReady = false;

    /**
     * Clears userStopped so this new request is not skipped by the stop check in playWavFile, then
     * hands the text to TtsDeviceSession along with a WorkerHolder that carries this view, a
     * main-looper handler and the text.
     */
    public final void speakWithAzure(String text) {
        userStopped = false;
        Handler mainHandler = new Handler(Looper.getMainLooper());
        TtsDeviceSession.getInstance().speak(text, "cn", new WorkerHolder(11, this, mainHandler, text));
    }

    /**
     * Set false by every Azure request and read by playWavFile, which skips and deletes any WAV
     * that arrives after a stop.
     */
    public volatile boolean userStopped;

    public boolean realtimeEnabled;

    public boolean echoGuard;

    public boolean awaitingCommand = false;

    public boolean visualActive;

    public static final String[] CONTROL_ALT_WORDS;

    public boolean hasCustomPrompt;
    public final DispatchingCallback face;
    public final DispatchingCallback activity;
    /**
     * During a wake this holds the end of the suppression window (now + 1000 ms); returnToIdle
     * sets it to 0.
     */
    public long lastActionTime;
    /**
     * A one-shot request: playWavFile reads it and resets it to false, so it only affects the next
     * file played.
     */
    public volatile boolean forceA2dp;
    public boolean visualMode;

    /**
     * Time of the last accepted wake; onWakeWordDetected ignores repeats that arrive within 1200
     * ms of it.
     */
    public long lastCommandTime;

    /**
     * The pending visual-mode timeout on timeoutHandler, or null when none is pending.
     */
    public VoiceStateTask deferredAction;

    public MediaPlayer mediaPlayer;

    /**
     * Call-stream level set by boostTtsVolume; -1 means no boost is active and no restore is
     * needed.
     */
    public volatile int ttsVolumeBoosted;

    /**
     * Call-stream level from before the boost, or -1; it always changes together with
     * ttsVolumeBoosted.
     */
    public volatile int ttsVolumeOriginal;

    /**
     * Both a wake and returnToIdle clear every pending message on this handler at once.
     */
    public final Handler delayHandler = new Handler(Looper.getMainLooper());

    public final DispatchingCallback howToMatcher;

    public final DispatchingCallback audioMatcher;

    public final DispatchingCallback eyeCommandRules;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final DispatchingCallback recognizePref;

    public final DispatchingCallback eyeCareController;

    public final DispatchingCallback alertController;

    public final DispatchingCallback audioStopMatcher;

    public final DispatchingCallback batteryController;

    public final DispatchingCallback azurePref;

    public final DispatchingCallback commandMatcher;

    public final DispatchingCallback phraseMatcher;

    public final TextView hintText2;

    public final VisualMemory memory;

    /**
     * 1 while idle and 2 while waiting for a command after a wake.
     */
    public int captureMode = 1;

    public float lastTouchY;

    public boolean dragging = false;

    public final DispatchingCallback clockController;

    /**
     * Debounce example: a wake at t=10000 is accepted; one at t=10800 is dropped (800 < 1200); one
     * at t=11300 is accepted, because the time is measured only from accepted wakes.
     */
    public final void onWakeWordDetected() {
        long now = System.currentTimeMillis();
        if (now - lastCommandTime < 1200) {
            Log.d(TAG, "唤醒词重复触发，已忽略");
            return;
        }
        lastCommandTime = now;

        awaitingCommand = true;
        wakeState++;
        captureMode = 2;
        broadcastWakeState(true);

        // Code that reads lastActionTime can ignore recognition results until this future time,
        // one second after the wake.
        lastActionTime = System.currentTimeMillis() + 1000;
        Log.d(TAG, "启动识别抑制窗口, 1000ms");

        hintText2.setText("已唤醒 (第" + wakeState + "次)");
        hintText2.invalidate();
        statusText.setText("已唤醒，请说指令...");

        // Speaks a short acknowledgement through routeTtsOutput.
        routeTtsOutput("诶");

        // The VoiceStateTask below is posted on a separate handler, so neither this clear nor a
        // later returnToIdle removes it.
        delayHandler.removeCallbacksAndMessages(null);

        Handler h = new Handler(Looper.getMainLooper());
        // Moves to state 5 once the one-second suppression window has passed.
        h.postDelayed(new VoiceStateTask(this, 5), 1000);

        Log.d(TAG, "语音助手已唤醒，等待指令");

        restartIdleTimer();
    }

    /**
     * Cancelling before starting means that at most one visual timeout is pending, so each call
     * pushes the deadline back.
     */
    public final void onVisualTimeout() {
        cancelVisualTimeout();
        startVisualTimeout();
        Log.d(TAG, "[VisualMode] timeout reset");

    }

    /**
     * Every early exit and the failure path delete the WAV, so a cache file is only left for the
     * completion and error listeners to handle.
     */
    public final void playWavFile(final File wavFile, final String actionWord) {
        // 44 bytes is the bare WAV header, so a file of that size holds no audio
        if (wavFile == null || !wavFile.exists() || wavFile.length() <= 44) {
            Log.e(TAG, "WAV文件无效，无法播放");
            if (wavFile != null && wavFile.exists()) {
                wavFile.delete();
            }
            return;
        }

        if (userStopped) {
            Log.d(TAG, "播报已被用户停止，跳过WAV文件播放");
            if (wavFile != null && wavFile.exists()) {
                wavFile.delete();
            }
            return;
        }

        // Stops any earlier playback before the mediaPlayer field is replaced.
        stopPlayback();

        try {
            mediaPlayer = new MediaPlayer();

            // Copied to a local and cleared at once, so the request applies to this file only.
            final boolean withA2dp = forceA2dp;
            forceA2dp = false;

            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);

            // MUSIC when forced or when A2DP is the usable route, otherwise the call stream
            final int stream = isMusicStreamForced() ? AudioManager.STREAM_MUSIC
                    : (withA2dp && am != null && isA2dpOn(am) ? AudioManager.STREAM_MUSIC
                            : (am != null && isScoOn(am) ? AudioManager.STREAM_VOICE_CALL
                                    : (am != null && isA2dpOn(am)
                                            ? AudioManager.STREAM_MUSIC : AudioManager.STREAM_VOICE_CALL)));
            Log.d(TAG, "TTS WAV流选择: forceA2dp=" + withA2dp
                    + ", sco=" + (am != null && isScoOn(am))
                    + ", a2dp=" + (am != null && isA2dpOn(am))
                    + ", stream=" + (stream == AudioManager.STREAM_VOICE_CALL ? "VOICE_CALL" : "MUSIC"));

            // Example: forceA2dp false, SCO off and A2DP off give VOICE_CALL, so the call volume
            // is raised before playback; any MUSIC choice leaves the volume as it is.
            if (stream == AudioManager.STREAM_VOICE_CALL) {
                boostTtsVolume(am);
            }

            mediaPlayer.setAudioStreamType(stream);
            mediaPlayer.setDataSource(wavFile.getAbsolutePath());
            // prepare is synchronous, so a bad file throws here and falls into the catch, which
            // undoes the boost.
            mediaPlayer.prepare();

            // The listeners get this exact player, so they act on it even if the field is later
            // replaced by another playback.
            final MediaPlayer mp = mediaPlayer;

            mediaPlayer.setOnCompletionListener(new WavCompletionListener(this, actionWord, mp, wavFile));

            mediaPlayer.setOnErrorListener(new WavErrorListener(this, actionWord, mp, wavFile));

            // The route is prepared when MUSIC is forced or when the call stream was chosen
            // without an A2DP request; a forced-A2DP playback skips it.
            if (isMusicStreamForced() || (!withA2dp && stream == AudioManager.STREAM_VOICE_CALL)) {
                prepareTtsRoute();
            }

            mediaPlayer.start();
            Log.d(TAG, "TTS已通过MediaPlayer(" + (stream == AudioManager.STREAM_VOICE_CALL ? "VOICE_CALL" : "MUSIC") + ")开始播放");

        } catch (Exception e) {
            // Undoes any volume boost, releases the half-built player and deletes the file, so a
            // failure leaves no player, raised volume or cache file behind.
            Log.e(TAG, "播放TTS WAV音频失败: " + e.getMessage());
            restoreTtsVolume();
            if (mediaPlayer != null) {
                try {
                    mediaPlayer.release();
                } catch (Exception ex) {

                }
                mediaPlayer = null;
            }
            if (wavFile.exists()) {
                wavFile.delete();
            }
        }
    }

    /**
     * Example: a boost from 5 to 14 is restored to 5 only if the stream still reads 14; if the
     * user moved it to 10, it stays at 10. The finally block always clears both markers, so the
     * next boost can happen.
     */
    public final void restoreTtsVolume() {

        if (ttsVolumeBoosted < 0)
            return;
        try {
            AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);

                // only restore when nobody changed the volume since it was raised
                if (current == ttsVolumeBoosted && ttsVolumeOriginal >= 0
                        && current != ttsVolumeOriginal) {
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, ttsVolumeOriginal, 0);
                    Log.d(TAG, "TTS WAV通话音量已还原为 " + ttsVolumeOriginal);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "还原TTS通话音量失败: " + e.getMessage());
        } finally {
            ttsVolumeBoosted = -1;
            ttsVolumeOriginal = -1;
        }
    }

    /**
     * Resets wake flags, visual mode and memory before updating the UI and cancelling pending
     * work, then restarts recognition in the service.
     */
    public final void returnToIdle(String status) {
        final TextView hintTextRef = this.hintText2;
        captureMode = 1;
        broadcastWakeState(false);
        wakeFlag = false;
        if (visualMode) {
            LogUtil.logJoined("[VisualMode] returnToIdle 清除视觉模式: ", status, TAG);
        }
        visualMode = false;
        visualActive = false;
        hasCustomPrompt = false;
        // Removes a pending visual timeout so it cannot fire after the view has gone idle.
        cancelVisualTimeout();

        // Empties the visual memory field by field rather than replacing the object.
        if (memory != null) {
            memory.objectName = null;
            memory.description = null;
            memory.note = null;
            memory.storedAt = 0;
            memory.rounds = 0;
            Log.d("VisualMemory", "记忆已清空");
        }
        hintTextRef.setText(status);
        hintTextRef.invalidate();
        statusText.setText("等待唤醒...");
        echoGuard = false;
        lastActionTime = 0;
        currentState = null;
        cancelScheduledTask();
        delayHandler.removeCallbacksAndMessages(null);

        Context ctx = getContext();
        HybridSpeechRecognitionManager speechManager = VoiceWakeForegroundService.sharedRecognizer;
        Intent intent = new Intent(ctx, VoiceWakeForegroundService.class);
        intent.setAction("com.pelverex.ai.action.voice.RESET_TO_VOSK");
        // Sends the reset action through startForegroundSafely rather than calling the recognizer
        // directly.
        VoiceWakeForegroundService.startForegroundSafely(ctx, intent);
        LogUtil.logAppended(new StringBuilder("返回空闲 + 重置Vosk: "), status, TAG);
    }

    public final void cancelVisualTimeout() {
        if (deferredAction != null) {
            timeoutHandler.removeCallbacks(deferredAction);
            deferredAction = null;
        }
    }

    /**
     * Without a ready system TTS this falls back to Azure; with a supported Bluetooth device it
     * plays through the manager's audio-route callback, and otherwise it speaks directly.
     */
    public final void speakVisualFeedback(String msg) {
        if (tts == null || !ttsReady) {
            Log.w(TAG, "TTS未初始化，录像/录音反馈改走Azure");
            speakWithAzure(msg);
            return;
        }
        BluetoothScoManager bm = App.getInstance().getSystemBluetoothManager();
        boolean hasBt = bm != null && BluetoothScoManager.isSupportedEquipment();
        if (hasBt) {
            bm.playTtsWithAudioRoute(new UiDispatchTask(
                    8, this, bm, msg));
        } else {
            speakTts(msg);
        }
    }

    /**
     * Uses Bluetooth routing only when it is wanted and a manager exists; both other cases speak
     * through routeTtsOutput.
     */
    public final void speakText(String text) {
        if (!useBluetoothRoute()) {
            routeTtsOutput(text);
            return;
        }
        BluetoothScoManager bm = App.getInstance().getSystemBluetoothManager();
        if (bm == null) {
            routeTtsOutput(text);
            return;
        }
        bm.playTtsWithAudioRoute(new TtsWakeTask(this, text, 1));
    }

    /**
     * setPackage keeps the broadcast inside this app; send failures are logged and not rethrown.
     */
    public final void sendEyeMassagerVoiceBroadcast(int stateIndex, String action) {
        try {
            Intent intent = new Intent("com.pelverex.ai.ACTION_EYE_MASSAGER_VOICE_CONTROL");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("extra_voice_action", action);
            intent.putExtra("extra_voice_state_index", stateIndex);
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("发送护眼仪语音广播失败: "), TAG);
        }
    }

    public final void setEyePowerOn(boolean on) {
        androidx.recyclerview.widget.r_2.l(getEyeMassagerPrefs(), "eye_power_on", on);
    }

    /**
     * apply writes in the background, so a read made just after this may still see the old value.
     */
    public final void setEyeModeIndex(int index) {
        getEyeMassagerPrefs().edit()
                .putInt("eye_mode_index", index)
                .apply();
    }

    public final void setEyeTempIndex(int index) {
        getEyeMassagerPrefs().edit()
                .putInt("eye_temp_index", index)
                .apply();
    }

    /**
     * Modes 0 to 3 send codes 1 to 4 and any other index sends 5. Only index 4 returns before the
     * pending-music step, so index 7 also sends 5 but still resumes music.
     */
    public final void applyEyeModeAndResume(EyeMassagerCommander eye, int modeIndex) {
        switch (modeIndex) {
            case 0:
                eye.sendCommand(1, 1);
                break;
            case 1:
                eye.sendCommand(1, 2);
                break;
            case 2:
                eye.sendCommand(1, 3);
                break;
            case 3:
                eye.sendCommand(1, 4);
                break;
            default:
                eye.sendCommand(1, 5);
                break;
        }
        if (modeIndex == 4)
            return;

        String pendingMusic = getEyeMassagerPrefs()
                .getString("eye_pending_music", "none");
        if ("none".equals(pendingMusic))
            return;

        // The pending entry is removed before the post, so the music is resumed at most once.
        getEyeMassagerPrefs().edit().remove("eye_pending_music").apply();

        // The music command is sent 250 ms after the mode command rather than right away.
        postDelayed(new ServiceTask(pendingMusic, eye), 250);
    }

    public final void broadcastWakeState(boolean awakened) {
        Intent intent = new Intent("com.pelverex.ai.ACTION_WAKE_STATE_CHANGED");
        intent.setPackage(getContext().getPackageName());
        // Receivers get the string "awakened" or "idle", not a boolean.
        intent.putExtra("wake_state", awakened ? "awakened" : "idle");
        getContext().sendBroadcast(intent);
    }

    public final void sendBucketVoiceBroadcast(String action) {
        try {
            Intent intent = new Intent("com.pelverex.ai.ACTION_BUCKET_VOICE_CONTROL");
            intent.setPackage(getContext().getPackageName());
            intent.putExtra("extra_voice_action", action);
            getContext().sendBroadcast(intent);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("发送水桶语音广播失败: "), TAG);
        }
    }

    /**
     * The action runs at once unless Bluetooth routing is wanted, Bluetooth audio is connected and
     * SCO is not yet on; in that case it is deferred 150 ms inside a task given the AudioManager,
     * the action and the handler.
     */
    public final void runWithAudioRouting(Runnable action) {
        if (isMusicStreamForced() || !useBluetoothRoute()) {
            action.run();
            return;
        }
        AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        if (am == null || !isBluetoothAudioConnected(am)) {
            action.run();
            return;
        }
        if (isScoOn(am)) {
            action.run();
            return;
        }
        Handler h = new Handler(Looper.getMainLooper());
        h.postDelayed(new g0_2(this, am, action, h), 150);
    }

    /**
     * Has three outcomes: the progress listener handles the synthesized file, the 3000 ms timeout
     * task runs the fallback, or a failed synthesizeToFile call falls back at once.
     */
    public final void synthesizeLocally(String text, Runnable fallbackToAzure) {
        if (tts == null || !ttsReady) {
            Log.w(TAG, "系统TTS未初始化，本地合成不可用，回退Azure");
            fallbackToAzure.run();
            return;
        }

        final File outputFile = new File(getContext().getCacheDir(),
                "tts_local_" + System.currentTimeMillis() + ".wav");
        final String utteranceId = "tts_local_file_" + System.currentTimeMillis();
        // A one-element array, so the listener, the timeout task and this method all share the
        // same completion flag.
        final boolean[] completed = { false };
        final Handler timeoutHandler = new Handler(Looper.getMainLooper());

        final FileRecord synthesisFallback = new FileRecord(this, completed, outputFile,
                fallbackToAzure, 1);

        tts.setOnUtteranceProgressListener(new LocalTtsListener(this, utteranceId, completed, timeoutHandler, synthesisFallback, outputFile, text, fallbackToAzure));

        // The timeout is armed before synthesis starts, so even a synthesis that never reports
        // back leads to the fallback.
        timeoutHandler.postDelayed(synthesisFallback, 3000);

        int result = tts.synthesizeToFile(text, null, outputFile, utteranceId);
        if (result != TextToSpeech.SUCCESS) {
            // Marks the run completed and removes the timeout before falling back, so the timeout
            // task cannot run the fallback a second time.
            completed[0] = true;
            timeoutHandler.removeCallbacks(synthesisFallback);
            Log.w(TAG, "synthesizeToFile返回非SUCCESS(" + result + ")，回退Azure");
            if (outputFile.exists())
                outputFile.delete();
            fallbackToAzure.run();
        }
    }

    /**
     * Example: max 15 gives a target of round(13.5) = 14; at level 5 the stream goes to 14 and 5
     * is saved for restore. At 15 the target equals the current level, so nothing changes or is
     * recorded. Nothing happens while a boost is already active.
     */
    public final void boostTtsVolume(AudioManager am) {
        if (am != null && ttsVolumeBoosted < 0) {
            try {
                int maxVolume = am.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL);
                int current = am.getStreamVolume(AudioManager.STREAM_VOICE_CALL);
                // raise the call stream to at least 90% of its maximum, never lower it
                int target = Math.max(current, Math.max(1, Math.round(maxVolume * 0.9F)));
                if (target > current) {
                    am.setStreamVolume(AudioManager.STREAM_VOICE_CALL, target, 0);
                    ttsVolumeOriginal = current;
                    ttsVolumeBoosted = target;
                    Log.d(TAG, "TTS WAV通话音量: " + current + "→" + target + "/" + maxVolume);
                }
            } catch (Exception e) {
                androidx.recyclerview.widget.r_2.m(e, new StringBuilder("抬高TTS通话音量失败: "), TAG);
            }
        }
    }

    public final void cancelScheduledTask() {
        if (scheduledTask != null) {
            new Handler(Looper.getMainLooper()).removeCallbacks(scheduledTask);
            scheduledTask = null;
        }
    }

    /**
     * Both inputs empty gives false. Stop phrases are checked before start phrases, because the
     * start list contains the bare word that a stop phrase also includes. Control words without
     * any alternate word give false; everything else is decided by matchesCommand.
     */
    public final boolean matchesStopCommand(final String spoken, final String confirmed) {
        if ((spoken != null && !spoken.isEmpty())
                || (confirmed != null && !confirmed.isEmpty())) {
            if (containsAny(confirmed, toPinyin("停止直播"), toPinyin("结束直播"),
                    toPinyin("关闭直播"))) {
                return true;
            } else if (containsAny(confirmed, toPinyin("开始直播"), toPinyin("开启直播"),
                    toPinyin("开直播"), toPinyin("直播"))) {
                return false;
            } else {
                boolean hasControl = matchesAnyPinyin(spoken, confirmed, CONTROL_WORDS);
                boolean hasCtrlAlt = matchesAnyPinyin(spoken, confirmed, CONTROL_ALT_WORDS);
                if (hasControl && !hasCtrlAlt) return false;
                return matchesCommand(spoken, alertController, "停止直播");
            }
        }
        return false;
    }

}
