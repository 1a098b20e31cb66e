/*
 * A single Runnable that runs one of several unrelated jobs, chosen by the final taskType. Each
 * branch casts the three loose slots target, payload and extra to its own types. Branches 0 to 5
 * do one short step and return: show a one-button dialog, run a font load and post its result to a
 * handler, start an animator, forward a chat line to the UI thread, schedule a bounded file-list
 * retry, or advance a ring pulse animation. Branches 4 and 5 schedule their own next run and keep
 * their state in one-element arrays shared across runs. Any other type loops, reading an
 * AudioRecord into a push stream until listening stops, the thread is interrupted, or a failure
 * ends it.
 */
package app.callbacks;

import android.animation.ValueAnimator;
import android.app.Dialog;
import android.content.Context;
import android.media.AudioRecord;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import app.log.DispatchRunnable;
import app.room.FontLoadTask;
import app.room.FontResultCallback;

import com.kangyun.camera.ui.activity.KangYunUI;
import com.microsoft.cognitiveservices.speech.audio.PushAudioInputStream;
import com.melnovel.melnovel.AppResources;
import com.pelverex.ai.BackgroundTask;
import com.pelverex.ai.DialogueSocketListener;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderTask2;
import com.pelverex.ai.TranscriptAppendTask;
import com.pelverex.ai.VoiceTrainingActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AzureSpeechRecognizer;

import java.util.Objects;

import sytafen.retrofit2.MultiCallbackHolder;

import ui.CheckoutUiUpdate;
import app.receiver.PhotoCompleteCallback;

public final class BackgroundTask2 implements Runnable {
    // taskType 字段决定了 run() 执行哪段逻辑
    // （0-5 各对应一段逻辑，其余值执行录音读取循环）。
    public final int taskType; // 任务类型标识：区分不同功能的任务
    
    // 任务上下文/执行主体，所属对象随taskType变化：
    // - 任务0：KangYunUI实例（UI主体）
    // - 任务1：Handler实例（投递执行结果）
    // - 任务2：ValueAnimator实例
    // - 任务3：DialogueSocketListener实例
    // - 任务4：RecorderActivity实例
    // - 任务5：VoiceTrainingActivity实例
    // - 其他：AzureSpeechRecognizer（语音识别）
    public Object target;
    
    // 任务核心参数/数据源，所属对象随taskType变化：
    // - 任务0：弹窗标题文本（String类型）
    // - 任务1：FontLoadTask实例（执行具体耗时任务）
    // - 任务2：动画View对象
    // - 任务3：消息前半部分文本（String类型）
    // - 任务4：传给下一次重试任务的String参数
    // - 任务5：布尔类型的数组（控制动画增减方向的标记）
    // - 其他：AudioRecord实例
    public Object payload;

    // 附加参数，所属对象随taskType变化：
    // - 任务0：弹窗内容文本（String类型）
    // - 任务1：FontResultCallback实例（接收FontLoadTask执行结果的回调）
    // - 任务2：M_2实例
    // - 任务3：消息后半部分文本（String类型）
    // - 任务4：单元素数组（已尝试次数计数器，防止无限重试）
    // - 任务5：单元素数组（动画进度）
    // - 其他：PushAudioInputStream实例
    public Object extra;
    

    /**
     * Only the type is set; target, payload and extra stay null until assigned, and case 1 casts
     * and dereferences all three, so they must be set before run.
     */
    public BackgroundTask2() {
        taskType = 1;
    }
    
    public BackgroundTask2(int taskType, Object target, Object payload, Object extra) {
        this.taskType = taskType;
        this.target = target;
        this.payload = payload;
        this.extra = extra;
    }
    
    public BackgroundTask2(View payload, PhotoCompleteCallback animation, MultiCallbackHolder extra, ValueAnimator target) {
        this.taskType = 2;
        this.payload = payload;
        this.extra = extra;
        this.target = target;
    }
    
    // 任务 4 – 延时重试逻辑
    public BackgroundTask2(RecorderActivity target, int[] extra, String payload) {
        this.taskType = 4;
        this.target = target;
        this.extra = extra; // int[] {0}
        this.payload = payload;
    }

    @Override
    public final void run() {
        switch(taskType) {
            case 0:
                KangYunUI activity = (KangYunUI) target;
                Dialog mDialog = activity.dialog;
                // The dialog is built only when the activity holds none, so repeated runs reuse
                // the one already showing instead of stacking dialogs; the OK handler clears
                // activity.dialog so a later run can build a fresh one.
                if (mDialog == null) {
                    mDialog = new Dialog(activity, AppResources.style.kysdk_BackgroundTransparent);
                    View inflate = LayoutInflater.from(activity).inflate(AppResources.layout.kysdk_dialog_toast, null);
                    Button btnOk = (Button) inflate.findViewById(AppResources.id.kysdk_btn_ok);
                    TextView tvContent = (TextView) inflate.findViewById(AppResources.id.kysdk_tv_content);
                    TextView tvTitle = (TextView) inflate.findViewById(AppResources.id.kysdk_tv_title);
                    Button btnCancle = (Button) inflate.findViewById(AppResources.id.kysdk_btn_cancel);
                    tvTitle.setText((String) payload);
                    tvContent.setText((String) extra);
                    mDialog.setContentView(inflate);
                    mDialog.setCancelable(false);
                    mDialog.show();
                    WindowManager.LayoutParams lp = mDialog.getWindow().getAttributes();
                    WindowManager manager = (WindowManager) (activity.getSystemService(Context.WINDOW_SERVICE));
                    DisplayMetrics metrics = new DisplayMetrics();
                    manager.getDefaultDisplay().getRealMetrics(metrics);
                    // Width is two thirds of the real display width, which includes system bar
                    // areas, e.g. 1080 px gives 720.
                    lp.width = (metrics.widthPixels) * 2 / 3;
                    lp.height = android.support.v4.media.session.b_2.screenHeight(activity) / 2;
                    mDialog.getWindow().setAttributes(lp);
                    // Only the OK button stays visible, and since the dialog is not cancelable,
                    // that button is the only way to close it.
                    btnCancle.setVisibility(View.GONE);
                    btnOk.setOnClickListener(new DialogDismissListener(activity, mDialog));
                }
                activity.dialog = mDialog;
                Objects.toString(mDialog);
                return;
            case 1:
                Object result;
                try {
                    // 执行payload中实现Callable接口的任务
                    result = ((FontLoadTask) payload).call();   
                } catch (Exception fontLoadError) {
                    // A failing call yields null, so the callback receives the same value for a
                    // failure as for a load that returned null.
                    result = null;
                }
                
                // The result is posted to the handler rather than delivered here, so the callback
                // runs on the handler's thread, not the one calling run.
                DispatchRunnable dispatchRunnable = new DispatchRunnable((FontResultCallback) extra, false, result, 2);
                ((Handler) target).post(dispatchRunnable);
                return;
            case 2:
                MultiCallbackHolder callbackHolder = (MultiCallbackHolder) extra;
                CheckoutUiUpdate.dispatchStart((View) payload, callbackHolder);
                ((ValueAnimator) target).start();
                return;
            case 3:
                // The line is built as the prefix, then payload, then extra, and appended on the
                // activity's UI thread, since views may only be touched there.
                String resultContent = "聊天消息: " + (String) payload + ": " + (String) extra;
                ((DialogueSocketListener) target).activity.runOnUiThread(new TranscriptAppendTask(((DialogueSocketListener) target).activity, resultContent, 1));
                return;

            case 4:
                // 检查当前尝试次数是否小于最大允许次数（5），防止无限循环重试
                int[] arrayWrapper = (int[]) extra;
                // The counter starts at 0 and is raised before each attempt, so five attempts run;
                // a run that finds it at 5 reports failure instead.
                if (arrayWrapper[0] < 5) {    
                    // 关键守卫：设备已断开则停止刷新
                    if (App.getInstance().getRecorderDeviceManager() == null) {
                        Log.d("RecorderActivity", "设备未连接，停止文件列表刷新");
                        return;
                    }
                    // 核心重试逻辑, 增加尝试次数计数
                    arrayWrapper[0]++;
                    Log.d("RecorderActivity", "第 " + arrayWrapper[0] + " 次尝试获取文件列表");
                    ((RecorderActivity) target).loadFileList();
                    // 计算下一次尝试的延迟时间（示例：第1次=10秒，第2次=20秒...）
                    int delayMillis = arrayWrapper[0] * 10000;
                    // The same counter array and payload go into the next scheduled task, so every
                    // attempt in the chain shares one count; waits grow 10, 20, 30, 40 and 50 s,
                    // about 150 s in all.
                    Log.d("RecorderActivity", "当前延迟时间: " + delayMillis + "ms");
                    // 使用 Handler 实现延迟重试
                    new Handler(Looper.getMainLooper())
                            .postDelayed(
                                    new BackgroundTask(this, (String) payload, arrayWrapper, delayMillis, 0),
                                    delayMillis
                            );
                } else {
                    // 达到最大次数：失败传递
                    Log.e("RecorderActivity", "达到最大重试次数 5 次，文件仍未找到");
                    ((RecorderActivity) target).runOnUiThread(new RecorderTask2(new FragmentTasks.ChatMessageAppend((RecorderActivity) target, arrayWrapper, (String) payload), 0));
                }
                return;

            case 5:
                // 动画
                boolean[] increaseWrapper = (boolean[]) payload;
                // The direction flag and progress live in arrays that this same task reads again
                // on each rescheduled run, so the state persists across ticks.
                boolean shouldIncrease = increaseWrapper[0]; // 当前动画方向（true=增大，false=缩小）
                int[] progressWrapper = (int[]) extra;
                // 进度在 0~20 之间往返，缩放比例随之在 1.0 ~ 1.4 间变化
                if (shouldIncrease) {
                    progressWrapper[0] += 2;
                    // Direction flips only at the bounds: from 0, ten steps of 2 reach 20 and ten
                    // more come back, one step per 50 ms tick, roughly a one-second cycle.
                    if (progressWrapper[0] >= 20) increaseWrapper[0] = false;
                } else {
                    progressWrapper[0] -= 2;
                    if (progressWrapper[0] <= 0) increaseWrapper[0] = true;
                }
                // The rings grow at different rates: at progress 20 they scale to 1.2, 1.3 and
                // 1.4, and at progress 10 to 1.1, 1.15 and 1.2.
                float scale1 = 1 + (progressWrapper[0] * 0.01f);
                float scale2 = 1 + (progressWrapper[0] * 0.015f);
                float scale3 = 1 + (progressWrapper[0] * 0.02f);
                VoiceTrainingActivity activity5 = (VoiceTrainingActivity) target;
                activity5.ring1.setScaleX(scale1);
                activity5.ring1.setScaleY(scale1);
                activity5.ring2.setScaleX(scale2);
                activity5.ring2.setScaleY(scale2);
                activity5.ring3.setScaleX(scale3);
                activity5.ring3.setScaleY(scale3);
                // 继续循环动画（延迟50ms）
                if (activity5.isRecording) {
                    // Reposting this same task keeps the loop going; once isRecording is false, no
                    // further tick is scheduled.
                    activity5.handler.postDelayed(this, 50);
                }
                return;

            default:
                // Reads 4096 bytes at a time; the loop condition is checked only between reads, so
                // a stop takes effect after the current read returns.
                byte[] buffer = new byte[4096];
                int chunkCount = 0;
                int consecutiveZeroFrames = 0; // 连续读到全零帧的计数

                while (((AzureSpeechRecognizer) target).listening.get() && !Thread.currentThread().isInterrupted()) {
                    try {
                        int read = ((AudioRecord) payload).read(buffer, 0, buffer.length);
                        
                        // A read of 0 does nothing and the loop reads again; positive counts are
                        // processed, and negative ones are error codes handled below.
                        if (read > 0) {
                            chunkCount++;

                            // 检测全零帧：只检查前 64 字节
                            // 连续多帧全零 → 判定音频源失效 → 触发错误回调，让上层做恢复/重连
                            boolean allZero = true;
                            // Only the first 64 bytes are tested, so a chunk counts as silent when
                            // those are zero even if later bytes are not.
                            for (int i = 0; i < Math.min(read, 64); i++) {
                                if (buffer[i] != 0) {
                                    allZero = false;
                                    break;
                                }
                            }
                            if (allZero) {
                                consecutiveZeroFrames++;
                                // 每50帧输出一次警告日志（避免日志刷屏）
                                if (consecutiveZeroFrames % 50 == 0) {
                                    // Warnings fire at 50 and 100 consecutive zero chunks; at 150
                                    // a warning is logged first and then the failure below.
                                    Log.w("AzureSpeechRecognition", "连续" + consecutiveZeroFrames + "帧接收到全零数据，可能SCO链路已断开");
                                }
                                
                                // 连续 >=150 帧全零 => 判定音频源失效：
                                // 停止 listening/running，非主动停止时通知上层，然后结束线程
                                if (consecutiveZeroFrames >= 150) {
                                    // The recognizer is marked stopped before any notification,
                                    // and notifyError is skipped when stopRequested is set, so a
                                    // deliberate stop ends quietly.
                                    Log.e("AzureSpeechRecognition", "连续" + consecutiveZeroFrames + "帧全零数据，判定音频源失效，触发恢复");
                                    ((AzureSpeechRecognizer) target).listening.set(false);
                                    ((AzureSpeechRecognizer) target).running.set(false);
                                    if (!((AzureSpeechRecognizer) target).stopRequested) {
                                        ((AzureSpeechRecognizer) target).notifyError("音频源失效：连续" + consecutiveZeroFrames + "帧全零数据");
                                    }
                                    return;
                                }
 
                            } else {
                                // 收到正常音频数据，重置全零帧计数器
                                consecutiveZeroFrames = 0;
                            }
                            
                            // 计算 16 位 PCM 的 RMS：明显高于噪声底时记录最近一次说话时间，否则平滑更新噪声底（下限 60）
                            AzureSpeechRecognizer recognizer = (AzureSpeechRecognizer) target;
                            // A 16-bit sample takes two bytes; an odd trailing byte is left out of
                            // the RMS but is still written to the stream.
                            int samples = read / 2;
                            if (samples > 0) {
                                double sumSquares = 0.0;
                                for (int s = 0; s < samples; s++) {
                                    int offset = s * 2;
                                    // Samples are little-endian: the low byte is masked to 0..255
                                    // and the high byte keeps its sign, e.g. bytes 0x10, 0x01 give
                                    // 272 and 0x00, 0xFF give -256.
                                    double sample = (short) (buffer[offset] & 0xff | buffer[offset + 1] << 8);
                                    sumSquares += sample * sample;
                                }
                                double rms = Math.sqrt(sumSquares / samples);
                                // Speech must exceed three times the noise floor and at least 350,
                                // e.g. a floor of 60 gives a threshold of 350 and a floor of 200
                                // gives 600; loud chunks only refresh lastActivityMs and never
                                // raise the floor.
                                if (rms > Math.max(recognizer.noiseFloor * 3.0, 350.0)) {
                                    recognizer.lastActivityMs = SystemClock.elapsedRealtime();
                                } else if ((recognizer.noiseFloor = rms * 0.02 + recognizer.noiseFloor * 0.98) < 60.0) {
                                    recognizer.noiseFloor = 60.0;
                                }
                            }
                            // The stream gets a fresh array sized exactly to read, so it receives
                            // only this chunk's bytes while the shared buffer is reused.
                            byte[] data = new byte[read];
                            System.arraycopy(buffer, 0, data, 0, read);
                            ((PushAudioInputStream) extra).write(data);
                        } else if (read < 0) {
                            // 读取返回错误码：停止读取并通知上层
                            Log.e("AzureSpeechRecognition", "AudioRecord读取错误: " + read);
                            ((AzureSpeechRecognizer) target).listening.set(false);
                            ((AzureSpeechRecognizer) target).running.set(false);
                            if (!((AzureSpeechRecognizer) target).stopRequested) {
                                ((AzureSpeechRecognizer) target).notifyError("AudioRecord读取错误: " + read);
                            }
                            // Error exits return before the final log, so that log appears only
                            // when listening was turned off or the thread was interrupted.
                            return;
                        }
                    } catch (Exception e) {
                        // Any exception from reading, processing or writing ends the loop the same
                        // way a read error does.
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("音频读取错误: "), "AzureSpeechRecognition");
                        ((AzureSpeechRecognizer) target).listening.set(false);
                        ((AzureSpeechRecognizer) target).running.set(false);
                        if (!((AzureSpeechRecognizer) target).stopRequested) {
                            ((AzureSpeechRecognizer) target).notifyError("音频读取错误: " + e.getMessage());
                        }
                        return;
                    }
                }
                Log.d("AzureSpeechRecognition", "录音线程结束，共处理了 " + chunkCount + " 帧音频数据");
        }
    }
}
