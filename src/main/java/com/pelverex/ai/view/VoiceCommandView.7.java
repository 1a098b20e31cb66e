/*
 * Floating, draggable voice-command panel that turns spoken commands into actions and speaks
 * feedback back to the user. speakWithRouting picks an output path: Bluetooth A2DP for glasses, a
 * prepared SCO or speaker route followed by a deferred SpeechTask, or cloud synthesis through
 * speakWithAzure when local TTS is not ready. Touch events move the view by calling layout
 * directly, clamped to the screen. handleRecordCommand drives the active BLE audio fragment or
 * opens the recording UI, and tracks an ongoing session in commandArmed. Timers run on Handlers,
 * and each restart removes the pending callback before posting again.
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
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.pelverex.ai.AudioActivity;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AzureTtsService;
import com.pelverex.ai.service.BluetoothScoManager;

public final class VoiceCommandView extends LinearLayout {

    /**
     * Log tag shared by every message in this view; filter logcat on this value, not on the class
     * name.
     */
    private static final String TAG = "DraggableComponent";
    public static final String[] CONTROL_WORDS;
    public static final String[] CONTROL_ALT_WORDS;
    public static final String[] EXTRA_CONTROL_WORDS;
    public float lastTouchX;
    public float lastTouchY;
    public boolean isDragging = false;
    public boolean isCameraActive = false;
    public int audioState = 0;
    public int currentMode = 1;
    public boolean isTtsInitialized = false;
    public final Handler autoReturnHandler = new Handler(Looper.getMainLooper());
    public boolean isWakeWordActive = false;
    public boolean isListening;
    public boolean commandArmed;
    public final Handler visualTimeoutHandler;
    public VoiceStateTask deferredAction;
    public boolean isVisualCommandMode;
    public final DispatchingCallback audioStopMatcher;
    public final DispatchingCallback activityController;
    public final DispatchingCallback gear1Matcher;
    public final DispatchingCallback reminderController;
    public final DispatchingCallback howToMatcher;
    public final DispatchingCallback audioMatcher;
    public final DispatchingCallback eyeMatcher;
    public final DispatchingCallback echoPref;
    public final DispatchingCallback a2dpRouteCallback;
    public final DispatchingCallback faceController;
    public long lastWakeTime;
    public long lastCommandTime;
    public String lastCommand;
    public String lastResponseText;
    public boolean isAudioControlled;
    public MediaPlayer mediaPlayer;
    /**
     * Both flags are volatile so writes are seen across threads; ttsFinished is cleared at the
     * start of every routed utterance.
     */
    public volatile boolean ttsFinished;
    public volatile boolean speakingViaA2dp;
    public final TextView tvStatus;
    public TextToSpeech tts;
    public final control.ModeController modeController;

    /**
     * QUEUE_FLUSH drops anything still queued or playing, so the newest response always interrupts
     * the previous one; when the engine is missing or not initialized the text is only logged and
     * nothing is spoken.
     */
    public final void speakTts(String text) {
        if (tts == null || !isTtsInitialized) {
            Log.w(TAG, "TTS未初始化，无法播放语音");
            return;
        }
        tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "tts_response");
        Log.d(TAG, "TTS播放: " + text);
    }

    /**
     * 根据设备类型和音频连接选择TTS播报通道
     */
    public final void speakWithRouting(String text) {
        // Cleared before any branch runs, so it reads false for every path below, including the
        // Azure fallback.
        ttsFinished = false;
        App instance = App.getInstance();
        // -1 stands in when no App instance exists; here the kind is only logged.
        int kind = instance != null ? instance.getEquipmentKind() : -1;
        AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
        Log.d(TAG, "TTS播报路由: text=" + text + ", kind=" + kind
                + ", isGlasses=" + isGlassesDevice() + ", isSpeakerOnly=" + isSpeakerOnly()
                + ", localTtsReady=" + (tts != null && isTtsInitialized)
                + ", sco=" + (audioManager != null && isScoOn(audioManager))
                + ", a2dp=" + (audioManager != null && isA2dpConnected(audioManager)));
        // Branch order: glasses with A2DP connected speak over A2DP; other glasses prepare the
        // route and then speak; other devices with a ready local engine do the same; everything
        // else goes to Azure. For example, a phone whose TTS is not yet initialized ends at
        // speakWithAzure.
        if (isGlassesDevice()) {
            AudioManager glassesAudioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (glassesAudioManager != null && isA2dpConnected(glassesAudioManager)) {
                // Set before handing off, so any code reading the flag during playback already
                // sees the A2DP path.
                speakingViaA2dp = true;
                speakViaA2dp(text, new SpeechTask(this, text, 4));
                return;
            }
            // The route is prepared first and the SpeechTask only runs once runAfterRouteReady
            // allows it, so speech does not start on the wrong output.
            prepareTtsRoute();
            runAfterRouteReady(new SpeechTask(this, text, 5));
            return;
        }
        if (tts != null && isTtsInitialized) {
            prepareTtsRoute();
            runAfterRouteReady(new SpeechTask(this, text, 6));
            return;
        }
        speakWithAzure(text);
    }

    /**
     * Any exception from getInstance or synthesize is caught and logged, so a cloud failure never
     * reaches the caller; the result arrives through the DispatchingCallback.
     */
    public final void speakWithAzure(String text) {
        try {
            AzureTtsService.getInstance().synthesize(text, "cn", new DispatchingCallback(this, 12, text));
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Azure TTS调用异常: "), TAG);
        }
    }

    /**
     * Cancelling first keeps at most one timeout pending; the new task is stored in
     * deferredAction, replacing any earlier one.
     */
    public final void startVisualTimeout() {
        cancelVisualTimeout();
        VoiceStateTask deferredAction = new VoiceStateTask(this, 6);
        this.deferredAction = deferredAction;
        visualTimeoutHandler.postDelayed(deferredAction, 20000L);
        Log.d(TAG, "[VisualMode] timeout started: 20000ms");
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Raw screen coordinates stay stable while the view moves under the finger; view-relative
        // coordinates would shift with every layout change.
        float x = event.getRawX();
        float y = event.getRawY();
        // Returning true on ACTION_DOWN claims the gesture so later MOVE events are delivered to
        // this view.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 只有在组件区域内的触摸才响应
                if (x >= getLeft() && x <= getRight() && 
                    y >= getTop() && y <= getBottom()) {
                    lastTouchX = x;
                    lastTouchY = y;
                    isDragging = true;
                    
                    // 设置组件为最前面，确保在其他组件之上
                    bringToFront();
                    
                    return true;
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (isDragging) {
                    // 计算移动距离
                    float deltaX = x - lastTouchX;
                    float deltaY = y - lastTouchY;
                    
                    // 获取屏幕尺寸
                    int screenWidth = getResources().getDisplayMetrics().widthPixels;
                    int screenHeight = getResources().getDisplayMetrics().heightPixels;
                    
                    // 计算新位置，基于组件当前位置
                    int newLeft = (int) (getLeft() + deltaX);
                    int newTop = (int) (getTop() + deltaY);
                    
                    // 限制在屏幕边界内
                    if (newLeft < 0) newLeft = 0;
                    if (newTop < 0) newTop = 0;
                    if (newLeft + getWidth() > screenWidth) newLeft = screenWidth - getWidth();
                    if (newTop + getHeight() > screenHeight) newTop = screenHeight - getHeight();
                    
                    // 使用layout()方法精确设置组件位置
                    layout(newLeft, newTop, newLeft + getWidth(), newTop + getHeight());
                    
                    // 更新最后触摸位置
                    lastTouchX = x;
                    lastTouchY = y;
                    
                    Log.d(TAG, androidx.recyclerview.widget.r_2.b(newLeft, newTop, "拖拽到位置: (", ", ", ")"));
                    return true;
                }
                break;
                
            // UP and CANCEL both end the drag, so an interrupted gesture does not leave isDragging
            // set.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (isDragging) {
                    isDragging = false;
                    
                    Log.d(TAG, "拖拽结束，最终位置: (" + getLeft() + ", " + getTop() + ")");
                }
                break;
                
        }
        
        // Events not consumed above, such as a down outside the bounds, a move with no drag, or
        // any up, fall through to the default LinearLayout handling.
        return super.onTouchEvent(event);
    }

    /**
     * Speaker-only devices are routed to the speaker. Glasses use SCO only when a real Bluetooth
     * audio device is present and otherwise stay on phone audio. All other devices are left
     * unchanged.
     */
    public final void prepareTtsRoute() {
        if (isSpeakerOnly()) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            routeSpeakerAudio(audioManager);
        } else if (isGlassesDevice()) {
            AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
            if (audioManager == null) {
                return;
            }
            if (!hasRealBluetoothAudio(audioManager)) {
                Log.d(TAG, "未检测到真实SCO/A2DP设备，TTS播报走手机音频");
                return;
            }
            BluetoothScoManager bluetoothScoManager = App.getInstance().getSystemBluetoothManager();
            // With a manager, SCO is prepared and enabled only if it is not already on; without
            // one, SCO is enabled directly.
            if (bluetoothScoManager != null) {
                bluetoothScoManager.prepareTtsSco();
                if (!audioManager.isBluetoothScoOn()) {
                    enableBluetoothSco(audioManager);
                }
            } else {
                enableBluetoothSco(audioManager);
            }
        }
    }

    /**
     * removeCallbacksAndMessages(null) clears everything pending on autoReturnHandler, not just
     * the idle task, and then restarts the 10-second countdown.
     */
    public final void restartIdleTimer() {
        Handler handler = this.autoReturnHandler;
        handler.removeCallbacksAndMessages(null);
        handler.postDelayed(new IdleActionRunnable(this, 2), 10000L);
    }
    
    
    /**
     * 处理录音指令（开始/停止录音）
     */
    public final void handleRecordCommand(String originalThinking, String fuzzyThinking) {
        Log.d(TAG, "执行录音指令");
        
        // The mode is set to 3 before matching, so it changes even when the command is ignored.
        this.currentMode = 3;
        boolean askedStart = isStartRecordCommand(originalThinking, fuzzyThinking);
        boolean askedStop = isStopRecordCommand(originalThinking, fuzzyThinking)
            || ((commandArmed)
            && matchesAnyPinyin(originalThinking, fuzzyThinking, "停止", "结束"));
        App app = App.getInstance();
        app.audio.ui.BleAudioFragment audioBaseFragment = app.getActiveBleAudioFragment();
        // commandArmed is cleared on every stop path, including when there is no fragment to stop.
        if (askedStop) {
            if (audioBaseFragment != null) {
                audioBaseFragment.finishDecoding();
                commandArmed = false;
                String message = "已停止录音";
                tvStatus.setText(message);
                speakVisualFeedback(message);
            } else {
                commandArmed = false;
                String message = "当前没有录音";
                tvStatus.setText(message);
                speakVisualFeedback(message);
            }
        } else if (askedStart) {
            if (audioBaseFragment != null) {
                audioBaseFragment.startDecoding();
                commandArmed = true;
                String message = "已开始录音";
                tvStatus.setText(message);
                speakVisualFeedback(message);
            } else {
                // 没有活跃的BLE录音Fragment时，通过MainActivity或录音页面启动录音
                MainActivity mainActivity = app.getMainActivity();
                // Without MainActivity, the fallback opens AudioActivity directly and asks it to
                // start decoding automatically.
                if (mainActivity == null) {
                    Log.w(TAG, "无法获取MainActivity实例，开始录音回退到直接跳转页面");
                    try {
                        Context context = getContext();
                        if (context != null) {
                            Intent intent = new Intent(context, AudioActivity.class);
                            // Both the connection manager and its connected state are checked, so
                            // a missing manager reports false instead of throwing.
                            boolean hasBleConnection = app.getBleConnectionManager() != null
                                && app.getBleConnectionManager().isConnected();
                            intent.putExtra("BLUETOOTH_CONNECTED", hasBleConnection);
                            intent.putExtra("AUTO_START_DECODING", true);
                            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a
                            // context that may not be an Activity; CLEAR_TOP reuses an existing
                            // AudioActivity instance.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intent);
                            Log.d(TAG, "成功启动AudioActivity，切换到BLE音频页面，并设置自动开始解码");
                        } else {
                            Log.e(TAG, "无法获取Context实例，无法启动AudioActivity");
                        }
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动AudioActivity失败: "), TAG);
                    }
                    // Set even if the launch threw or the context was null, and this path speaks
                    // no feedback.
                    commandArmed = true;
                    String message = "已跳转到录音页面";
                    tvStatus.setText(message);
                } else {
                    mainActivity.startAudioRecordingFromVoice();
                    Log.d(TAG, "语音开始录音：已调用MainActivity录音入口");
                    commandArmed = true;
                    String message = "正在进入录音页...";
                    tvStatus.setText(message);
                    speakVisualFeedback("正在开始录音");
                }
            }
        } else {
            // 录音指令静默忽略，不播放反馈
            Log.d(TAG, "录音指令未明确识别为开始或停止，静默忽略");
        }
        
        tvStatus.invalidate();
        // Posted on every path, including the ignored case, so the follow-up idle action runs 2
        // seconds after each record command.
        postDelayed(new IdleActionRunnable(this, 7), 2000L);
    }
    
    public final void stopPlayback() {
        // The TTS volume is restored even when no player exists; errors from stop or release are
        // swallowed, and the field is cleared anyway so later calls return early.
        restoreTtsVolume();
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.stop();
            mediaPlayer.release();
        } catch (Exception ignored) {
        }
        mediaPlayer = null;
    }
}
