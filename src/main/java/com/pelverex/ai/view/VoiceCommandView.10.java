/*
 * Turns recognized voice commands into device and screen actions: shutter and image-recognition
 * commands over BLE, toggling video recording, starting or stopping live preview, and clearing
 * visual-mode memory. Each command runner sets captureMode to 3, updates hintText2, and then posts
 * an IdleActionRunnable with its own code so the view returns to idle about two seconds later. All
 * delayed work goes through this view's postDelayed, so it runs on the UI thread in posting order.
 * Which branch is taken depends on shared app state: the BLE write characteristic, the active
 * video fragment and the MainActivity instance.
 */
package com.pelverex.ai.view;

import android.content.Context;
import android.content.Intent;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.AiVoiceEventRunnable;
import com.pelverex.ai.DialogDismissListener;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.VideoActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.ScreenRecorder;

import app.log.DispatchRunnable;
import logging.LogHelper;
import app.audio.ui.VlcVideoFragment;
import app.wake.support.VisualMemory;

/*
 * Voice command handling: photo capture, image recognition, video recording
 * and live preview control, and leaving visual mode. The command matchers and
 * state transitions called here are declared in the other parts of this class.
 */
public final class VoiceCommandView extends LinearLayout {
    /**
     * In runVideoCommand a match on these words with a2dpRouteCallback marks the request as a
     * recording command rather than a live-preview command.
     */
    public static final String[] WAKE_KEYWORDS;
    public static final String[] CONTROL_WORDS;
    public static final String[] CONTROL_ALT_WORDS;
    public static final String[] CANDIDATE_WORDS;
    public static final String[] EYE_TEMP_KEYWORDS;
    public static final String[] liveStopKeywords;
    public float baseScore;
    public boolean busy = false;
    /**
     * Every command runner below sets this to 3 before acting.
     */
    public int captureMode = 1;
    public final Button actionButton;
    public final TextView hintText2;
    public String currentState;
    public final DialogDismissListener photoMatcher;
    public final DialogDismissListener cameraController;
    public final DialogDismissListener eyeCommandRules;
    public final DialogDismissListener echoPref;
    public final DialogDismissListener audioStopMatcher;
    public final DialogDismissListener a2dpRouteCallback;
    public final DialogDismissListener bucketMatcher;
    public volatile boolean forceA2dp;
    public boolean hasCustomPrompt;
    public final VisualMemory memory;

    public boolean awaitingCommand;
    public volatile int playbackState;
    public final Context context;

    public boolean visualMode;
    public VoiceStateTask deferredAction;

    public final DialogDismissListener displayController;
    public final DialogDismissListener cancelMatcher;

    public final TextView statusText;

    public final CallbackDispatcher3 audioController2;

    public boolean cameraBusy = false;
    public boolean commandArmed = false;
    public int audioState = 0;
    public boolean dragging;

    public ScreenRecorder recognizer;
    public boolean isMuted;

    public TextToSpeech tts;

    /**
     * Each entry is a delay in milliseconds for one follow-up AiVoiceEventRunnable after the
     * shutter command, so the array length sets how many follow-up events are posted.
     */
    public static final long[] captureDelays;

    /**
     * The button is null-checked before use; with no button the text is dropped.
     */
    public void setButtonText(String text) {
        TextView actionButton = this.actionButton;
        if (actionButton != null) {
            actionButton.setText(text);
        }
    }

    public void setDisplayText(String text) {
        TextView textView = this.statusText;
        if (textView != null) {
            textView.setText(text);
        }
    }

    /**
     * Registers a new ActionHandler, built from this view and the handler, as the connector before
     * capture starts, so it is already in place when startCapture runs and the recognition command
     * is sent. Unlike runTakePhoto, there is no connection check here.
     */
    public final void runImageRecognition() {
        Log.d("DraggableComponent", "执行图像识别指令");
        this.captureMode = 3;
        DeviceConnectHandler deviceConnectHandler = DeviceConnectHandler.getInstance();
        deviceConnectHandler.connector = new ActionHandler(this, 11, deviceConnectHandler);
        deviceConnectHandler.startCapture();
        BleCommandSender.startImageRecognition();
        Log.d("DraggableComponent", "拍照命令已发送，等待图片接收完成...");
        this.hintText2.setText("拍照中，请稍候...");
        this.hintText2.invalidate();
    }

    /**
     * Any exception is caught and logged, so a failed preview change never breaks the calling
     * voice flow. A missing MainActivity is only logged: playback is still stopped and, when
     * turning on, restarted.
     */
    public final void controlVideoPlayback(VlcVideoFragment fragment, boolean isTurnOn) {
        try {

            if (isTurnOn) {
                App app = App.getInstance();
                MainActivity mainActivity = app.getMainActivity();

                if (mainActivity != null) {

                    mainActivity.sendVideoPreviewControl(true);
                    Log.d("DraggableComponent", "语音控制：已发送开启摄像头命令");
                } else {
                    Log.e("DraggableComponent", "无法获取MainActivity实例，无法发送开启摄像头命令");
                }
                // A non-empty flvUrl is replayed through DispatchRunnable. A null or empty URL
                // falls through to VlcHealthRunnable instead.
                String autoPlay = fragment.flvUrl;
                if (autoPlay != null && !autoPlay.isEmpty()) {
                    fragment.stopPlayback();
                    // Posted 200 ms after stopPlayback so the restart runs after the stop. The
                    // return keeps the VlcHealthRunnable fallback from also being posted.
                    this.postDelayed(new DispatchRunnable(fragment, 9, autoPlay), 200);
                    return;
                }
                fragment.stopPlayback();
                this.postDelayed(new VlcHealthRunnable(fragment, 0), 200);
            } else {

                // The off path stops playback first, then turns the preview switch off so the
                // screen matches, and only then asks MainActivity to turn the camera off.
                fragment.stopPlayback();

                if (fragment.previewSwitch != null) {
                    fragment.previewSwitch.setChecked(false);
                    Log.d("DraggableComponent", "语音控制：已同步更新视频预览开关状态为关闭");
                }

                App app = App.getInstance();
                MainActivity mainActivity = app.getMainActivity();

                if (mainActivity != null) {

                    mainActivity.sendVideoPreviewControl(false);
                    Log.d("DraggableComponent", "语音控制：已发送关闭摄像头命令");
                } else {
                    Log.e("DraggableComponent", "无法获取MainActivity实例，无法发送关闭摄像头命令");
                }
                Log.d("DraggableComponent", "语音控制：停止播放视频并关闭摄像头");
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.B(e, new StringBuilder("控制视频播放时出错: "), "DraggableComponent");
        }
    }

    /**
     * A null write characteristic counts as no BLE connection: the shutter is skipped and a toast
     * and hint report the failure. Both outcomes redraw the hint and schedule idle code 3 after
     * 2000 ms.
     */
    public final void runTakePhoto() {
        Log.d("DraggableComponent", "执行拍照指令");
        this.captureMode = 3;

        if (App.getInstance().getWriteCharacteristic() == null) {
            Log.w("DraggableComponent", "蓝牙未连接，无法执行语音拍照");
            Toast.makeText(this.getContext(), "拍照失败，请检查设备连接", 0).show();
            this.hintText2.setText("拍照失败，请检查连接");
        } else {

            // Set before the shutter command so the flag is already in place when the resulting
            // photo is handled.
            App.getInstance().markVoicePhotoForceHttpOnce();

            BleCommandSender.sendCameraShutter();

            // One follow-up event per capture delay, numbered from 1.
            for (int i = 0; i < captureDelays.length; i++) {
                // For example, i = 0 posts event 1 at captureDelays[0], i = 1 posts event 2 at
                // captureDelays[1], and so on.
                this.postDelayed(new AiVoiceEventRunnable(i + 1, 2), captureDelays[i]);
            }

            Log.d("DraggableComponent", "语音拍照：已直接发送拍照命令(0x0D01 action=8)");
            Toast.makeText(getContext(), "正在拍照，请稍候...", Toast.LENGTH_SHORT).show();
            this.hintText2.setText("已触发拍照命令");
        }
        this.hintText2.invalidate();
        this.postDelayed(new IdleActionRunnable(this, 3), 2000);
    }

    /**
     * Wake-keyword matches are handled as recording start or stop. Any other text is handled as
     * live-preview control, which depends on whether a video fragment is active. Either way the
     * hint is redrawn and idle code 4 is scheduled, except when a duplicate recording command
     * returns early.
     */
    public final void runVideoCommand(String recognizedText, String speechText) {
        LogHelper.logWithPrefix("执行视频指令: ", speechText, "DraggableComponent");
        this.captureMode = 3;

        CommandResult wakeMatch = matchCommand(recognizedText, speechText, WAKE_KEYWORDS, this.a2dpRouteCallback, "录像控制");
        CommandResult stopMatch = matchCommand(recognizedText, speechText, CONTROL_ALT_WORDS, this.echoPref, "停止控制");
        matchCommand(recognizedText, speechText, CONTROL_WORDS, this.eyeCommandRules, "开始控制");
        // The request counts as a stop if either the stored match or a fresh matchesCommand check
        // on CONTROL_ALT_WORDS succeeds.
        boolean isStop = stopMatch.success || matchesCommand(recognizedText, speechText, CONTROL_ALT_WORDS, this.echoPref, "停止控制");

        if (wakeMatch.success) {
            // Start and stop use separate keys with an 1800 ms window. A repeat counted as a
            // duplicate returns before toggleRecording, the hint redraw and the idle timer.
            String recordKey = isStop ? "video_record_stop" : "video_record_start";
            if (this.isDuplicateCommand(1800, recordKey)) {
                LogHelper.logWithPrefix("录像指令重复投递，已忽略: ", speechText, "DraggableComponent");
                return;
            }
            this.toggleRecording(isStop);
        } else {
            VlcVideoFragment videoFragment = App.getInstance().getActiveVideoFragment();
            boolean startLive = this.isLiveStartCommand(recognizedText, speechText);
            boolean stopLive = this.matchesStopCommand(recognizedText, speechText);

            // Start is tested before stop, so text that matches both is handled as a start.
            if (videoFragment != null) {
                Log.d("DraggableComponent", "当前已在视频页面，直接控制视频功能");
                if (startLive) {
                    this.controlVideoPlayback(videoFragment, true);
                    this.hintText2.setText("已开始直播");
                } else if (stopLive) {
                    this.controlVideoPlayback(videoFragment, false);
                    this.hintText2.setText("已停止直播");
                } else {
                    this.hintText2.setText("请说开始直播或停止直播");
                    this.speakTts("请说开始直播或停止直播");
                }
            } else {
                // Away from the video page, MainActivity's preparation flow is tried first.
                // Launching VideoActivity directly is only the fallback when no MainActivity is
                // available.
                if (startLive) {

                    MainActivity mainActivity = App.getInstance().getMainActivity();

                    if (mainActivity != null) {

                        mainActivity.startVideoRecordingFromVoice();
                        Log.d("DraggableComponent", "语音开始直播：已调用MainActivity准备流程入口");
                        this.hintText2.setText("正在连接设备...");
                    } else {
                        Log.w("DraggableComponent", "无法获取MainActivity实例，开始直播回退到直接跳转页面");
                        try {

                            Context context = this.getContext();
                            if (context != null) {
                                Intent videoIntent = new Intent(context, VideoActivity.class);

                                // Reported as false when the connection manager is null.
                                boolean isConnected = App.getInstance().getBleConnectionManager() != null &&
                                        App.getInstance().getBleConnectionManager().isConnected();
                                videoIntent.putExtra("BLUETOOTH_CONNECTED", isConnected);
                                videoIntent.putExtra("AUTO_ACTIVATE_PREVIEW", true);

                                // NEW_TASK lets the launch work even when the view's context is
                                // not an Activity. CLEAR_TOP brings an existing VideoActivity
                                // forward by clearing the activities above it.
                                videoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                context.startActivity(videoIntent);
                                Log.d("DraggableComponent", "成功启动VideoActivity，切换到VLC视频页面，并设置自动激活视频预览");
                            } else {
                                Log.e("DraggableComponent", "无法获取Context实例，无法启动VideoActivity");
                            }
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("启动VideoActivity失败: "), "DraggableComponent");
                        }
                        // Set even if the launch threw, because the catch only logs.
                        this.hintText2.setText("已跳转到直播页面");
                    }
                } else if (stopLive) {
                    // A stop request is not acted on without an active video fragment.
                    this.hintText2.setText("当前未在直播页面");
                } else {
                    this.hintText2.setText("请说开始直播来打开直播");
                    this.speakTts("请说开始直播来打开直播");
                }
            }
        }
        this.hintText2.invalidate();
        this.postDelayed(new IdleActionRunnable(this, 4), 2000);
    }

    /**
     * Clears every stored memory field so the next visual session starts empty. It then drops the
     * visual-mode flags, cancels the visual timeout and returns to idle with a fixed reason.
     */
    public final void exitVisualMode2() {
        Log.d("DraggableComponent", "[VisualMode] exitVisualMode()");

        if (this.memory != null) {
            this.memory.objectName = null;
            this.memory.description = null;
            this.memory.note = null;
            this.memory.storedAt = 0L;
            this.memory.rounds = 0;
            Log.d("VisualMemory", "记忆已清空");
        }

        this.visualMode = false;
        this.awaitingCommand = false;
        this.hasCustomPrompt = false;
        this.cancelVisualTimeout();
        this.returnToIdle("Visual mode ended");
    }

    /**
     * Both schedulers use the same 1200 ms delay and differ only in the IdleActionRunnable code: 6
     * here, 5 in scheduleStatusRestore.
     */
    public final void scheduleStatusClear() {
        this.postDelayed(new IdleActionRunnable(this, 6), 1200);
    }

    public final void scheduleStatusRestore() {
        this.postDelayed(new IdleActionRunnable(this, 5), 1200);
    }

    /**
     * currentState works as a one-shot pending message. It is read and nulled before the scheduled
     * task is cancelled and returnToIdle runs, so a second call does nothing. A null state also
     * does nothing.
     */
    public final void flushPendingText() {
        String statusMessage = this.currentState;
        if (statusMessage != null) {
            this.currentState = null;
            this.cancelScheduledTask();
            this.returnToIdle(statusMessage);
        }
    }

}
