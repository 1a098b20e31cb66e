/*
 * Runs one of three actions, chosen by kind, which is fixed at construction. Kind 0 passes value
 * to MainActivity's pending-import count refresh. Kind 1 reads value as a device voice-dialog
 * action that enters or leaves direct command mode on the DraggableComponent held by App. Any
 * other kind logs value as an attempt number and queries the device's unimported file count. Both
 * fields are final, so each instance always repeats the same action.
 */
package com.pelverex.ai;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.view.VoiceCommandView;
import com.pelverex.ai.view.VoiceStateTask;

/**
 * 按 kind 执行的任务：通知 MainActivity、处理 AI 语音对话事件、刷新可导入文件数。
 */
public final class AiVoiceEventRunnable implements Runnable {
    /**
     * Only 0 and 1 select their own branches in run; every other value takes the default branch.
     */
    public final int kind;
    /** kind 0 时传给 MainActivity，kind 1 时为 AI 语音对话事件 action，其余为刷新次数。 */
    public final int value;

    public AiVoiceEventRunnable(int value, int kind) {
        this.kind = kind;
        this.value = value;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0:
                MainActivity.invokeTriggerVoicePhotoPendingImportCountRefresh(value);
                break;
            case 1:
                // 设备触发直连命令模式 / 退出直连命令模式
                VoiceCommandView component = App.getInstance().getDraggableComponent();
                // The component comes from App and may not exist yet; in that case the event is
                // only logged and then dropped.
                if (component == null) {
                    Log.w("MainActivity", "DraggableComponent未初始化，无法处理AI语音对话事件");
                } else {
                    int action = value;
                    if (action == 1) {
                        Log.d("DraggableComponent", "设备触发直连命令模式");
                        // These fields put the component into direct mode. captureMode 2 is also
                        // checked by the exit branch, so exit still works if audioFlag was cleared
                        // elsewhere.
                        component.audioFlag = true;
                        component.lastActionTime = 0;
                        component.captureMode = 2;
                        component.broadcastWakeState(true);
                        component.isPendingReturnToIdle = false;
                        component.hintText2.setText("直连模式 (设备触发)");
                        component.hintText2.invalidate();
                        component.statusText.setText("请说指令...");
                        long nowAutoStart = System.currentTimeMillis();
                        // The greeting is spoken only if at least 1200 ms have passed since
                        // lastCommandTime. For example, a wake reply at t=1000 followed by this
                        // event at t=1800 skips speech. lastCommandTime is updated only when the
                        // greeting actually plays.
                        if (nowAutoStart - component.lastCommandTime >= 1200) {
                            Log.d("DraggableComponent", "TTS播放: 小跃来了");
                            component.routeTtsOutput("小跃来了");
                            component.lastCommandTime = nowAutoStart;
                        } else {
                            Log.d("DraggableComponent", "刚回应过唤醒反馈，直连模式不再重复播报「小跃来了」");
                        }
                        // One second later, a VoiceStateTask with state 1 is posted to the main
                        // looper, whether or not the greeting was spoken.
                        new Handler(Looper.getMainLooper()).postDelayed(
                                new VoiceStateTask(component, 1), 1000);
                    } else if (action == 0) {
                        // Exit is accepted if either marker of direct mode is set; otherwise only
                        // a log line is written.
                        if (component.audioFlag || component.captureMode == 2) {
                            Log.d("DraggableComponent", "退出直连命令模式");
                            component.audioFlag = false;
                            component.returnToIdle("直连模式结束");
                        } else {
                            Log.d("DraggableComponent", "不在直连命令模式中，忽略退出请求");
                        }
                    } else {
                        Log.w("MainActivity", "未知的AI语音对话事件action: " + action);
                    }
                }
                break;
            default:
                Log.d("DraggableComponent", "语音拍照后刷新可导入文件数(0x0916)，第" + value + "次");
                BleCommandSender.queryUnimportedCount();
                break;
        }
    }
}
