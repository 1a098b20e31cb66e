/*
 * Packs one target object and one integer into a Runnable, so that a deferred or callback-driven
 * action can be posted and run later. run() branches on kind, casts target to the class that kind
 * expects and hands arg to it. The meaning of arg depends on kind: an index, a count, an error or
 * status code, an audio focus change, a buffer size, a width, a remaining-attempt count, or a
 * request or session number checked against the target's current one. The Runnable-taking
 * constructor always yields kind 22. Any kind without its own case is treated as a
 * SideSheetBehavior call.
 */
package app.dispatch2;


import com.pelverex.ai.R;
import P0.AudioFocusPlayerControl;
import P0.AudioFocusPlayer;
import P0.AudioFocusListener;
import P0.AudioFocusManager;
import P0.PlayerBuilder;

import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.PlayerView;

import app.receiver.PlaybackController;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.pelverex.ai.AddressActivity;
import com.pelverex.ai.AlbumActivity;
import com.pelverex.ai.BloodPressureActivity;
import com.pelverex.ai.BloodPressureTask;
import com.pelverex.ai.BleScanCallbackAdapter;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.ConnectDeviceCallback;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceScanCallback;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.MatchesActivity;
import com.pelverex.ai.PostComposeActivity;
import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.model.Address;
import com.pelverex.ai.service.AddressManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AzureSpeechTranslator;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.LiveStreamLogger;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DialogDismissClickListener;
import com.pelverex.ai.util.GetJsonTask;
import com.pelverex.ai.util.HomeVoiceLoop;
import com.pelverex.ai.util.PlaybackRetryListener;
import com.pelverex.ai.util.PlayerDismissListener;
import com.pelverex.ai.util.TtsPlayer;

import app.ai.assist.ActionCallback;
import app.ble.BleGattCallback;
import app.ble.ScanCallbackAdapter;
import app.audio.ui.VlcVideoFragment;
import ble.BleCommandHandler;
import measure.BleCommandListener;
import common.AppLogger;

import java.util.Arrays;

/**
 * 通用 "把 arg 回传给 target 对应对象" 的 Runnable.
 * kind = 目标类及方法编号; arg = 唯一的整型参数.
 */
public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch in run(). Values 0 to 23 each name a target class and action, and every
     * other value, negative ones included, falls to the default branch.
     */
    public final int kind;
    /**
     * Cast at run time to the class the kind expects, so kind and target must be set as a pair. A
     * mismatch only surfaces as a ClassCastException when run() executes.
     */
    public final Object target;
    /**
     * Single integer payload whose meaning depends on kind, e.g. a list position in kind 3 or a
     * remaining-attempt count in kind 19.
     */
    public final int arg;

    /**
     * General form, in which the caller picks kind explicitly. Note that the parameter order is
     * arg first, then kind, then target.
     */
    public DispatchRunnable(int arg, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.arg = arg;
    }

    /**
     * Shortcut for kind 22: arg is the request number captured when the task was posted, and it is
     * compared with TtsPlayer.requestId before the wrapped Runnable runs.
     */
    public DispatchRunnable(Runnable target, int arg) {
        this.kind = 22;
        this.arg = arg;
        this.target = target;
    }

    @Override
    public final void run() {
        // Only kind 1 reads this. It is the default second argument for updatePlayWhenReady in the
        // permanent-loss branch and is lowered to 1 there when getPlayWhenReady() is false.
        int two = 2;
        switch (kind) {
            case 0: {  // SkylarkActivity: handleResult(arg)
                SkylarkActivity a = (SkylarkActivity) target;
                a.handleResult(arg);
                return;
            }
            case 1: {  // AudioFocusListener: AudioFocusManager onAudioFocusChange: arg = focusChange
                int focusChange = arg;
                AudioFocusManager manager = ((AudioFocusListener) target).manager;
                int state = 1;
                // Android focus codes: 1 gain, -1 loss, -2 transient loss, -3 transient loss that
                // may duck. Codes -3 and -2 jump to the block further down, -1 and 1 are handled
                // here, and any other code is only logged.
                if (focusChange != -3 && focusChange != -2) {
                    if (focusChange != -1) {
                        // On gain, manager.setAudioFocusState receives 1, and if playerControl is
                        // set, updatePlayWhenReady receives 1 as both leading arguments with
                        // getPlayWhenReady() passed through.
                        if (focusChange == 1) {
                            manager.setAudioFocusState(1);
                            AudioFocusPlayerControl listenerHolder = manager.playerControl;
                            if (listenerHolder != null) {
                                AudioFocusPlayer exo = listenerHolder.player;
                                exo.updatePlayWhenReady(1, 1, exo.getPlayWhenReady());
                                return;
                            }
                            return;
                        }
                        AppLogger.warnWithCode(focusChange, "Unknown focus change type: ", "AudioFocusManager");
                        return;
                    }
                    // Permanent loss: updatePlayWhenReady gets -1 and two, which stays 2 when
                    // getPlayWhenReady() is true and becomes 1 otherwise.
                    // manager.abandonAudioFocus() then runs whether or not playerControl is set.
                    AudioFocusPlayerControl listenerHolder3 = manager.playerControl;
                    if (listenerHolder3 != null) {
                        AudioFocusPlayer controller = listenerHolder3.player;
                        boolean b3 = controller.getPlayWhenReady();
                        int focusChange2 = -1;
                        if (!b3) {
                            two = 1;
                        }
                        controller.updatePlayWhenReady(focusChange2, two, b3);
                    }
                    manager.abandonAudioFocus();
                    return;
                }
                // Reached only for -3 or -2. For -3, manager.setAudioFocusState gets 3 and
                // updatePlayWhenReady is never called.
                if (focusChange != -2) {
                    manager.setAudioFocusState(3);
                    return;
                }
                // Transient loss: updatePlayWhenReady gets 0 and state, which is 2 when
                // getPlayWhenReady() is true and 1 otherwise, e.g. getPlayWhenReady() false gives
                // updatePlayWhenReady(0, 1, false). After that, manager.setAudioFocusState receives
                // 2.
                AudioFocusPlayerControl session = manager.playerControl;
                if (session != null) {
                    AudioFocusPlayer player = session.player;
                    boolean playing = player.getPlayWhenReady();
                    if (playing) {
                        state = 2;
                    }
                    player.updatePlayWhenReady(0, state, playing);
                }
                manager.setAudioFocusState(2);
                return;
            }
            case 2: {  // BleCommandHandler -> onMeasureState(arg)
                BleCommandHandler h = (BleCommandHandler) target;
                BleCommandListener l = h.listener;
                // Without a listener, the measure state is silently dropped.
                if (l != null) l.onMeasureState(arg);
                return;
            }
            case 3: {  // AddressActivity 删除地址
                AddressActivity a = (AddressActivity) target;
                int arg2 = arg;
                // arg is a position in addresses. An out-of-range position returns before anything
                // changes.
                if (arg2 < 0 || arg2 >= a.addresses.size()) {
                    return;
                }
                Address addr = (Address) a.addresses.get(arg2);
                String itsid = App.getInstance().getItsid();
                // The server delete is requested only when both the session id and the key value
                // are non-empty. The local removal below runs either way and does not wait for the
                // GetJsonTask result.
                if (itsid != null && !itsid.isEmpty() && addr.getKeyid() != null && !addr.getKeyid().isEmpty()) {
                    String url = AppConstants.phoneGoUrl + "mbid=11612&keyvalue=" + addr.getKeyid() + "&itsid=" + itsid;
                    Log.d("AddressActivity", "删除地址: " + addr.getKeyid());
                    GetJsonTask task = new GetJsonTask(url, new ActionCallback(8));
                    task.execute(new Void[0]);
                }
                AddressManager manager = a.addressRepository;
                // The manager's copy is removed by object, stamped and saved before the
                // index-based removal from the activity list, because addr was read with that same
                // index.
                manager.items.remove(addr);
                manager.timestamp = System.currentTimeMillis();
                manager.save();
                a.addresses.remove(arg2);
                // The adapter receives the same position after the list has shrunk.
                a.adapter.notifyItemRemoved(arg2);
                Toast.makeText(a, "地址已删除", Toast.LENGTH_SHORT).show();
                // An emptied list switches the screen to state 3.
                if (a.addresses.isEmpty()) {
                    a.setViewState(3);
                }
                return;
            }
            case 4: {  // BloodPressureActivity 开始测量
                BloodPressureActivity a = (BloodPressureActivity) target;
                // The pending timeout is cancelled before the measuring flag and state 5 are set.
                // arg is the pressure value handed to the view.
                a.cancelNotifyTimeout();
                a.measuring = true;
                a.connectState = 5;
                a.setAdviceText("测量中，请保持放松");
                a.statusText.setText("测量中");
                a.gaugeView.setPressureValue(arg);
                return;
            }
            case 5: {  // ScanCallbackAdapter -> showFailure("扫描失败("+arg+")")
                ScanCallbackAdapter a = (ScanCallbackAdapter) target;
                StringBuilder sb = new StringBuilder("扫描失败(");
                sb.append(arg);
                sb.append(')');
                ((BloodPressureActivity) a.target).handleConnectionError(sb.toString(), true);
                return;
            }
            case 6: {  // BleGattCallback 开启通知结果
                BloodPressureActivity a = (BloodPressureActivity) ((BleGattCallback) target).owner;
                int arg2 = arg;
                // Status 0 is BluetoothGatt.GATT_SUCCESS. On success, BloodPressureTask kind 12 is
                // posted 180 ms later on the activity handler, and any other status reports
                // failure.
                if (arg2 == 0) {
                    a.mainHandler.postDelayed(new BloodPressureTask(a, 12), 180L);
                    return;
                }
                a.handleConnectionError("开启通知失败", true);
                return;
            }
            case 7: {  // ConnectDeviceCallback 扫描失败提示
                // arg is turned into text by AppUtils.describeScanError, and nothing else changes.
                Toast.makeText(((ConnectDeviceCallback) target).activity,
                        AppUtils.describeScanError(arg), Toast.LENGTH_SHORT).show();
                return;
            }
            case 8: {  // ConnectDeviceActivity 控制通道扫描失败
                ConnectDeviceCallback c = (ConnectDeviceCallback) target;
                ConnectDeviceActivity a = c.activity;
                // Both scan flags are cleared before refreshViews so the views are drawn in the
                // stopped state, and stopScan then ends the scan.
                a.scanInProgress = false;
                a.controlScanning = false;
                a.refreshDeviceLists();
                a.stopScanning();
                StringBuilder sb = new StringBuilder("护眼仪控制通道扫描失败：");
                sb.append(AppUtils.describeScanError(arg));
                Toast.makeText(a, sb.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 9: {  // DeviceActivity 控制通道扫描失败
                DeviceScanCallback cb = (DeviceScanCallback) target;
                DeviceActivity a = cb.activity;
                // Same as kind 8, except that scanTarget is cleared instead of stopScan being
                // called.
                a.scanning = false;
                a.controlScanning = false;
                a.refreshDeviceList();
                a.targetDevice = null;
                StringBuilder sb = new StringBuilder("护眼仪控制通道扫描失败：");
                sb.append(AppUtils.describeScanError(arg));
                Toast.makeText(a, sb.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
            case 10: {  // BleScanCallbackAdapter 控制通道扫描失败, 仅前台提示
                BleScanCallbackAdapter adapter = (BleScanCallbackAdapter) target;
                int arg2 = arg;
                // The toast appears only when shouldShowEyeMassagerToast allows it. Otherwise the
                // error code is logged at debug level.
                if (!DeviceSelectActivity.shouldShowEyeMassagerToast(adapter.activity)) {
                    AppLogger.debugWithCode(arg2, "护眼仪页非前台，忽略扫描失败提示: ", "DeviceSelectActivity");
                    return;
                }
                Toast.makeText(adapter.activity, "护眼仪控制通道扫描失败：" + AppUtils.describeScanError(arg2), Toast.LENGTH_SHORT).show();
                return;
            }
            case 11: {  // DeviceSelectActivity 扫描失败: 提示并关闭设备弹窗
                Toast.makeText(((BleScanCallbackAdapter) target).activity,
                        AppUtils.describeScanError(arg), Toast.LENGTH_SHORT).show();
                // The device dialog is dismissed only if it exists and is showing, while the toast
                // is shown in every case.
                if (DeviceSelectActivity.getDeviceDialog(((BleScanCallbackAdapter) target).activity) != null
                        && DeviceSelectActivity.getDeviceDialog(((BleScanCallbackAdapter) target).activity).isShowing()) {
                    DeviceSelectActivity.getDeviceDialog(((BleScanCallbackAdapter) target).activity).dismiss();
                    return;
                }
                return;
            }
            case 12: {  // MainActivity Runnable -> invokeWaitForOriginalWifiRestored(_, arg)
                MainActivity.invokeWaitForOriginalWifiRestored((MainActivity) target, arg);
                return;
            }
            case 13: {  // AlbumActivity -> handleEvent(arg)
                AlbumActivity a = (AlbumActivity) target;
                a.updateImportState(arg);
                return;
            }
            case 14: {  // MatchesActivity: 新朋友提示弹窗(count=arg)
                MatchesActivity a = (MatchesActivity) target;
                int count = arg;
                // The matching flag and the loading view are reset before the lifecycle check, so
                // a finishing or destroyed activity still leaves that state, but no dialog is
                // built.
                a.searchingForMatch = false;
                a.dismissMatchingDialog();
                if (a.isFinishing() || a.isDestroyed()) {
                    return;
                }
                if (a.isFinishing() || a.isDestroyed()) {
                    return;
                }
                View dialogView = a.getLayoutInflater().inflate(R.layout.dialog_match_greeting, null);
                View leftDot = dialogView.findViewById(R.id.match_greeting_dot_left);
                View rightDot = dialogView.findViewById(R.id.match_greeting_dot_right);
                ImageView avatarImage = dialogView.findViewById(R.id.match_greeting_avatar);
                PlayerView playerView = dialogView.findViewById(R.id.match_greeting_player);
                TextView messageText = dialogView.findViewById(R.id.tv_match_greeting_message);
                TextView confirmButton = dialogView.findViewById(R.id.btn_match_greeting_confirm);
                // The count is inserted as is, e.g. 3 gives "AI 已替你认识了 3 位新朋友。".
                messageText.setText("AI 已替你认识了 " + count + " 位新朋友。");
                AlertDialog greetingDialog = new AlertDialog.Builder(a).setView(dialogView).setCancelable(true).create();
                // The back key can cancel the dialog, but touches outside it cannot.
                greetingDialog.setCanceledOnTouchOutside(false);
                android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
                // This one dismissRunnable instance is shared by the playback listener, the
                // dismiss listener and the delayed post at the end, all on the main-looper
                // handler.
                TaskDispatcher dismissRunnable = new TaskDispatcher(greetingDialog, 11);
                PlayerBuilder greetingPlayerBuilder = new PlayerBuilder(a);
                PlaybackController greetingPlayer = greetingPlayerBuilder.build();
                greetingPlayer.setVolume(0.0F);
                // The player's track selection parameters get track type 1 (audio) disabled; the
                // player tells its listeners only when that changes them.
                greetingPlayer.setTrackSelectionParameters(greetingPlayer.getTrackSelectionParameters()
                        .buildUpon().setTrackTypeDisabled(1, true).build());
                greetingPlayer.setRepeatMode(0);
                // The media item is built from an android.resource URI inside the app's own
                // package, so the clip is read from the app's resources.
                greetingPlayer.setMediaItem(MediaItem.fromUri(Uri.parse("android.resource://" + a.getPackageName() + "/" + R.raw.match_greeting)));
                PlaybackRetryListener playerListener = new PlaybackRetryListener(mainHandler, dismissRunnable);
                greetingPlayer.addListener(playerListener);
                playerView.setPlayer(greetingPlayer);
                greetingPlayer.prepare();
                greetingPlayer.play();
                // When system animations are disabled, both dots are set to 8 (View.GONE) and the
                // avatar jumps straight to full scale instead of animating.
                if (ValueAnimator.areAnimatorsEnabled()) {
                    leftDot.startAnimation(AnimationUtils.loadAnimation(a, R.anim.match_greeting_dot_left));
                    rightDot.startAnimation(AnimationUtils.loadAnimation(a, R.anim.match_greeting_dot_right));
                    // The avatar scales to full size after a 260 ms delay over 320 ms, with an
                    // overshoot tension of 2.
                    avatarImage.animate().scaleX(1.0F).scaleY(1.0F).setStartDelay(260L).setDuration(320L).setInterpolator(new OvershootInterpolator(2.0F)).start();
                } else {
                    leftDot.setVisibility(View.GONE);
                    rightDot.setVisibility(View.GONE);
                    avatarImage.setScaleX(1.0F);
                    avatarImage.setScaleY(1.0F);
                }
                confirmButton.setOnClickListener(new DialogDismissClickListener(greetingDialog, 0));
                // Every dismissal path, whether the button, back key or timer, reaches this
                // listener, which receives the handler, runnable, dots, view and player.
                greetingDialog.setOnDismissListener(new PlayerDismissListener(mainHandler, dismissRunnable, leftDot, rightDot, playerView, greetingPlayer));
                greetingDialog.show();
                // Posted only after show(), so the shared runnable runs 12 000 ms after the dialog
                // appears unless it is removed before then.
                mainHandler.postDelayed(dismissRunnable, 12000L);
                return;
            }
            case 15: {  // PostComposeActivity -> "第 "+(arg+1)+" 张图片读取失败"
                PostComposeActivity a = (PostComposeActivity) target;
                // arg is zero-based, so arg 0 shows "第 1 张图片读取失败".
                a.showToast("第 " + (arg + 1) + " 张图片读取失败");
                return;
            }
            case 16: {  // RecorderCallback -> updateProgressBar
                RecorderCallback cb = (RecorderCallback) target;
                // arg is forwarded as the progress value; kinds 16 and 17 behave identically.
                cb.activity.updateDownloadProgress(arg, cb.activity.downloadingName, "");
                return;
            }
            case 17: {  // RecorderCallback -> updateProgressBar
                RecorderCallback cb = (RecorderCallback) target;
                cb.activity.updateDownloadProgress(arg, cb.activity.downloadingName, "");
                return;
            }
            case 18: {  // AzureSpeechTranslator AudioRecord 录音循环
                // (arg = bufferSize). 读取 AudioRecord 写入 PushStream.
                AzureSpeechTranslator a = (AzureSpeechTranslator) target;
                // arg is the read size, and one scratch array of that size is reused for every
                // read.
                int bufferSize = arg;
                byte[] data = new byte[bufferSize];
                // The loop blocks the calling thread until recording is cleared, the thread is
                // interrupted or an error breaks out.
                while (a.active && !Thread.currentThread().isInterrupted()) {
                    int bytes = a.audioRecord.read(data, 0, bufferSize);
                    if (bytes > 0) {
                        // Each write gets a fresh array of exactly the bytes read, so a short read
                        // never sends stale tail bytes from an earlier, longer read.
                        byte[] currentBuffer = new byte[bytes];
                        System.arraycopy(data, 0, currentBuffer, 0, bytes);
                        // When muted, the zero-filled buffer is still written, so the stream keeps
                        // receiving the same number of bytes.
                        if (a.released) {
                            Arrays.fill(currentBuffer, (byte) 0);
                        }
                        // A successful write continues the loop. An exception is reported through
                        // notifyError and then falls through to the break.
                        try {
                            a.audioStream.write(currentBuffer);
                            continue;
                        } catch (Exception e) {
                            // 写入失败后结束录音循环
                            a.postError(com.baidu.mapapi.map.f_2.l(e,
                                    new StringBuilder("PushStream写入失败: "),
                                    "AzureSpeechTranslation", "音频流写入失败: ")
                                    .append(e.getMessage()).toString());
                        }
                    } else {
                        // A read of 0 simply loops again. A negative AudioRecord error code is
                        // logged, reported and ends the loop.
                        if (bytes >= 0) {
                            continue;
                        }
                        Log.e("AzureSpeechTranslation", "AudioRecord读取错误: " + bytes);
                        a.postError("AudioRecord读取错误，错误码: " + bytes);
                    }
                    break;
                }
                Log.d("AzureSpeechTranslation", "录音线程结束");
                return;
            }
            case 19: {  // BluetoothScoManager 延迟SCO重连检查(attemptsLeft)
                BluetoothScoManager f = (BluetoothScoManager) target;
                int attemptsLeft = arg;
                // Compatibility mode cancels the check outright, without rescheduling.
                if (f.isCompatModeActive()) {
                    Log.d("SystemBluetoothManager", "兼容模式生效，取消延迟SCO重连检查，reason=" + f.describeCompatReasons());
                    return;
                }
                AudioManager audioManager = f.audioManager;
                // The mode is inspected only when the app is not in the background. Modes 3 and 2
                // are MODE_IN_COMMUNICATION and MODE_IN_CALL, and then the check is rescheduled
                // with one attempt fewer, e.g. 3 becomes 2.
                if (audioManager != null && BluetoothScoManager.isAppInForeground()) {
                    int mode = audioManager.getMode();
                    if (mode == 3 || mode == 2) {
                        Log.d("SystemBluetoothManager", "后台通话疑似仍在进行，继续延迟SCO重连，remaining=" + (attemptsLeft - 1));
                        f.scheduleScoReconnect(attemptsLeft - 1);
                        return;
                    }
                }
                // SCO is restarted only when it was requested, is not already connected and a
                // target device is known.
                if (f.audioConnected || f.connectedDevice == null || !f.scoRequested) {
                    return;
                }
                Log.i("SystemBluetoothManager", "后台通话疑似结束，恢复SCO音频连接");
                f.createAudioConnection(f.connectedDevice);
                return;
            }
            case 20: {  // 调整窗口宽度为 arg, 高度自适应
                android.view.Window window = (android.view.Window) target;
                android.view.WindowManager.LayoutParams params = window.getAttributes();
                // arg is the width in pixels, and -2 is WRAP_CONTENT, so the height follows the
                // content.
                params.width = arg;
                params.height = -2;
                window.setAttributes(params);
                return;
            }
            case 21: {  // HomeVoiceLoop: 只在请求号未变时调用 onTimeout()
                HomeVoiceLoop loop = (HomeVoiceLoop) target;
                int timeoutRequest = arg;
                // A newer timeout request changes timeoutRequestId, so an older posted task does
                // nothing.
                if (timeoutRequest == loop.requestCounter) {
                    loop.onSpeechDone();
                }
                return;
            }
            case 22: {  // TtsPlayer 延迟任务: 仅当请求号仍为当前值时执行
                // Compared with the static TtsPlayer.requestId, so a task posted before a newer
                // request is skipped.
                if (arg == TtsPlayer.requestId) {
                    TtsPlayer.runCallback((Runnable) target);
                }
                return;
            }
            case 23: {  // VlcVideoFragment 首帧超时检测任务
                VlcVideoFragment f = (VlcVideoFragment) target;
                int sessionId = arg;
                // The guards run in this order: the fragment is active, the session still matches,
                // no first frame has been rendered and the player is not released, and a player
                // and a non-empty URL exist.
                if (!f.isViewAlive()) {
                    Log.d("VLCVideoFragment", "Fragment已销毁，跳过首帧超时检测");
                    return;
                }
                if (sessionId != f.sessionId) return;
                if (f.firstFrameRendered || f.released) return;
                if (f.mediaPlayer == null || f.streamUrl.isEmpty()) {
                    return;
                }

                // The counter is incremented before the limit test: rounds 1 to 3 retry, and the
                // fourth timeout shows the error instead.
                f.recoveryRound++;
                Log.w("VLCVideoFragment", "首帧渲染超时，执行视频输出恢复，第" + f.recoveryRound + "轮");
                LiveStreamLogger.getInstance().logRecovery("首帧超时", "第" + f.recoveryRound + "轮恢复");

                if (f.recoveryRound > 3) {
                    Log.e("VLCVideoFragment", "首帧恢复超过最大轮次，停止自动恢复");
                    LiveStreamLogger.getInstance().logException("首帧恢复超过最大轮次(3)，停止自动恢复", null);
                    f.showStatus("视频画面恢复失败，请重试", true);
                } else {
                    f.recoveryMode = true;
                    // The first-frame timeout is raised to at least 1500 ms, e.g. 800 becomes 1500
                    // while 2000 stays. recovering is set before the output reset and replay of
                    // the current URL.
                    f.firstFrameTimeoutMs = Math.max(f.firstFrameTimeoutMs, 1500);
                    f.rebuildPlayer("first_frame_timeout");
                    f.playRtspVideo(f.streamUrl, true);
                }
                return;
            }
            default: {  // SideSheetBehavior: 视图存在时切换到状态 arg
                // Any kind without its own case lands here, so target must be a SideSheetBehavior.
                // The state change to arg is skipped when p yields null.
                SideSheetBehavior a = (SideSheetBehavior) target;
                // setState settles the sheet's view to arg, or only records arg while no view is
                // attached.
                a.setState(arg);
                return;
            }
        }
    }
}
