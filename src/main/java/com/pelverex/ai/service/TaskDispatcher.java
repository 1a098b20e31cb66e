/*
 * Bundles an int kind with an untyped payload into one Runnable, so many unrelated delayed or
 * cross-thread actions can share a single class. run switches on kind and casts payload to the
 * type that branch expects. A mismatched pair therefore fails with ClassCastException only when
 * the task runs. Any kind outside 0 to 24 falls to the default branch, which treats the payload as
 * a HandlerThread. Several branches touch views, toasts or dialogs, so those instances must be
 * posted to the main looper, while the network and file branches run on whatever thread executes
 * them.
 */
package com.pelverex.ai.service;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.BaseActivity;
import com.baidu.mapapi.map.f_2;
import com.google.android.material.sidesheet.SideSheetBehavior;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.BluetoothStateTask;
import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.MultiGestureListener;
import com.pelverex.ai.util.AppUpdateManager;
import com.pelverex.ai.util.BleScanStatus;
import com.pelverex.ai.util.HomeVoiceLoop;
import com.pelverex.ai.view.FriendRequestDot;
import com.pelverex.ai.view.LongPressView;
import app.adapter.CreationListAdapter;
import app.audio.ui.FileFragment;
import app.audio.ui.MediaScanListener;
import app.audio.ui.PlaybackErrorListener;
import app.audio.ui.VlcVideoFragment;
import app.audio.ui.WifiApCallback;
import app.callbacks.LikeCallback;
import androidx.customview.widget.ViewDragHelper;
import app.log.DispatchRunnable;
import app.media2.PositionedInput;
import app.receiver.DispatchingReceiver;
import serial.BleSerialReader;
import app.sync.CountdownGate;

import java.io.File;
import java.util.List;

import org.videolan.libvlc.Media;

public final class TaskDispatcher implements Runnable {
    /**
     * Picks the branch in run and never changes after construction.
     */
    public final int kind;
    public final Object payload;

    public TaskDispatcher(Object payload, int kind) {
        this.kind = kind;
        this.payload = payload;
    }

    /**
     * Always builds kind 12, so run simply invokes task on the executing thread.
     */
    public TaskDispatcher(final Runnable task, final BaseActivity host, final BleScanStatus state) {
        this.kind = 12;
        this.payload = task;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                ((CallAudioManager) this.payload).scheduleTone();
                return;
            case 1:
                // Reading isSaved under ConnectionDiagnostics.lock makes a write from another
                // thread visible here. If it is still false when this delayed check fires, the
                // session is recorded as confirmed and finished with null arguments.
                RecognitionSession session = (RecognitionSession) payload;
                boolean alive;
                synchronized (ConnectionDiagnostics.lock) {
                    alive = session.isSaved;
                }
                if (!alive) {
                    ConnectionDiagnostics.step("result.success-confirmed", "观察窗 10000ms 内未掉线");
                    ConnectionDiagnostics.finishSession(session, null, null);
                }
                return;
            case 2:
                EnhancedWebSocketManager manager = (EnhancedWebSocketManager) payload;
                // Reconnects only when auto-reconnect is on and the manager is neither connected
                // nor connecting, so a late retry cannot open a second concurrent connection.
                if (manager.reconnectEnabled.get() && !manager.connected.get() && !manager.connecting.get()) {
                    Log.d("EnhancedWebSocketManager", "自动重连");
                    manager.connect();
                    break;
                }
                break;
            case 3:
                String userId = (String) payload;
                List data = null;
                try {
                    // The fetch runs synchronously, so this kind must not execute on the main
                    // thread.
                    data = HexUtil.fetchFriendRequests(userId);
                } catch (Exception e) {
                    Log.e("FriendRequestBadge", "拉好友申请失败", e);
                }
                // The flag is cleared on both success and failure so a later refresh can start.
                BadgeManager.isFetching = false; // 标记刷新结束
                // On failure the badge keeps its previous count rather than dropping to zero.
                if (data == null) {
                    Log.w("FriendRequestBadge", "好友申请刷新失败，红点保持原状");
                } else {
                    BadgeManager.setBadgeCount(data.size());
                }
                break;
            case 4:
                // Reports the disconnect only if a callback is registered; otherwise the task does
                // nothing.
                CustomerServiceHandler callback = ((KefuChatService) payload).registerCallback;
                if (callback != null) {
                    callback.onError("连接已断开，无法发送消息");
                    break;
                }
                break;
            case 5:
                LiveStreamLogger logger = (LiveStreamLogger) payload;
                try {
                    File cleanDir = new File(logger.context.getExternalFilesDir(null), "live_logs");
                    if (cleanDir.exists()) {
                        // 604800000 ms is 7 × 24 × 3600 × 1000, so files last modified more than
                        // seven days ago are removed.
                        long sevenDaysAgo = System.currentTimeMillis() - 604800000;
                        // listFiles returns null when the directory cannot be read, and the null
                        // check skips cleanup in that case.
                        File[] files = cleanDir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.lastModified() < sevenDaysAgo) {
                                    file.delete();
                                    Log.d("LiveStreamLogger", "删除旧日志: " + file.getName());
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    f_2.t(e, new StringBuilder("清理旧日志失败: "), "LiveStreamLogger");
                }
                break;
            case 6:
                UrineAnalyzerManager urineAnalyzerManager = ((DeviceLinkListener) payload).manager;
                // Reconnects only while disconnected and only if a previously used device was
                // remembered.
                if (!urineAnalyzerManager.isConnected()) {
                    BleDevice lastDevice = urineAnalyzerManager.lastDevice;
                    if (lastDevice != null) {
                        urineAnalyzerManager.connect(lastDevice);
                        break;
                    }
                }
                break;
            case 7:
                VideoPreparationManager videoPreparationManager = (VideoPreparationManager) ((ChannelManager) payload).target;
                int defaultCaching = videoPreparationManager.defaultCachingMs;
                // A cancelled preparation stops here before any media is built.
                if (videoPreparationManager.cancelled.get()) {
                    Log.w("VideoPreparationManager", "步骤3: 准备工作已取消，跳过视频流准备");
                    break;
                } else {
                    videoPreparationManager.reportProgress("连接视频流", "正在准备视频流连接...");
                    Log.d("VideoPreparationManager", "步骤3: 准备视频流连接（不预播放，避免无Surface渲染白屏）");
                    videoPreparationManager.mediaUrl = "rtsp://192.168.96.1/live";
                    try {
                        Media media = new Media(videoPreparationManager.libVlc, Uri.parse("rtsp://192.168.96.1/live"));
                        // The caching values come from defaultCachingMs; a value of 1500, for
                        // example, gives ":network-caching=1500".
                        media.addOption(":network-caching=" + defaultCaching);
                        media.addOption(":live-caching=" + defaultCaching);
                        media.addOption(":rtsp-tcp");
                        media.addOption(":rtsp-frame-buffer-size=500000");
                        media.addOption(":rtsp-timeout=60");
                        media.addOption(":clock-jitter=0");
                        media.addOption(":clock-synchro=0");
                        media.addOption(":rtsp-kasenna");
                        videoPreparationManager.mediaPlayer.setMedia(media);
                        // In libVLC, setMedia keeps its own reference, so releasing the local
                        // Media does not free what the player uses.
                        media.release();
                        Log.d("VideoPreparationManager", "Media已预设，等待Fragment绑定Surface后播放");
                        videoPreparationManager.reportProgress("准备完成", "视频流已就绪，正在进入预览页面...");
                        // playing is set before step 4 (WifiConnectThread step 2) is posted to the
                        // main thread 300 ms later.
                        videoPreparationManager.playing.set(true);
                        new Handler(Looper.getMainLooper()).postDelayed(new WifiConnectThread(videoPreparationManager, 2), 300);
                    } catch (Exception ex) {
                        videoPreparationManager.reportError(f_2.l(ex, new StringBuilder("准备视频流失败: "), "VideoPreparationManager", "准备视频流失败: ").append(ex.getMessage()).toString());
                    }
                    break;
                }
            case 8:
                ((PositionedInput) this.payload).logTranslationError("单词为空");
                return;
            case 9:
                AppUpdateManager.runUpdate((AppUpdateManager) this.payload);
                return;
            case 10:
                HomeVoiceLoop homeVoiceLoop = (HomeVoiceLoop) ((ChannelManager) this.payload).target;
                // Restarts only while listening and in state 1. The engine is cancelled before it
                // is started again, so two sessions never overlap.
                if (homeVoiceLoop.listening && homeVoiceLoop.state == 1) {
                    homeVoiceLoop.cancelEngine();
                    homeVoiceLoop.startEngine();
                }
                return;
            case 11:
                ((AlertDialog) payload).dismiss();
                return;
            case 12:
                Runnable task = (Runnable) payload;
                // Runs the wrapped task inline; no thread switch happens here.
                task.run();
                break;
            case 13:
                BluetoothStateTask action = (BluetoothStateTask) payload;
                if (action != null) {
                    action.run();
                }
                return;
            case 14:
                EyeMassagerCommander commander = (EyeMassagerCommander) payload;
                try {
                    // The failure is logged and not rethrown, so the looper running this task
                    // keeps going.
                    commander.sendDefaultCommand();
                } catch (Exception ex) {
                    f_2.u(ex, new StringBuilder("补发护眼仪音乐开启失败: "), "DraggableComponent", ex);
                }
                return;
            case 15:
                int anchorOffset = FriendRequestDot.DEFAULT_STATE;
                ((FriendRequestDot) payload).alignToAnchor();
                break;
            case 16:
                ((LongPressView) ((MultiGestureListener) this.payload).target).pressed = false;
                return;
            case 17:
                ((CreationListAdapter) this.payload).updateProgress();
                return;
            case 18:
                CountdownGate gate = (CountdownGate) payload;
                // Each run decrements remaining under the gate's lock, and a cancelled gate
                // ignores runs. Starting from 2, the first run leaves 1, the second reaches 0 and
                // completes the gate, and a third reaches -1 and stores an IllegalStateException
                // as the failure. The inner synchronized block uses the same lock, which is
                // reentrant, so it does not block.
                synchronized (gate.lock) {
                    if (!gate.cancelled) {
                        long remaining = gate.remaining - 1;
                        gate.remaining = remaining;
                        if (remaining <= 0) {
                            if (remaining < 0) {
                                IllegalStateException error = new IllegalStateException();
                                synchronized (gate.lock) {
                                    gate.failure = error;
                                }
                            } else {
                                gate.complete();
                            }
                        }
                    }
                }
                return;
            case 19:
                FileFragment fragment = (FileFragment) ((DispatchingCallback) payload).secondary;
                // Tries to reconnect only when WiFi was lost and the fragment is not destroyed, so
                // a torn-down screen starts no reconnect.
                if (fragment.wifiLost && !fragment.destroyed) {
                    FileFragment.showStatus("正在重连设备WiFi...");
                    fragment.reconnectWifi();
                }
                return;
            case 20:
                // Toast requires a Looper thread, so this kind must be posted to the main thread.
                Toast.makeText(((PlaybackErrorListener) payload).fragment.getContext(), "视频播放失败", Toast.LENGTH_SHORT).show();
                return;
            case 21:
                ((MediaScanListener) payload).fragment.refreshItems();
                return;
            case 22:
                WifiApCallback wifiController = (WifiApCallback) ((ChannelManager) payload).target;
                // Skips playback when the fragment's view is gone, so no stream is started into a
                // destroyed screen.
                if (!wifiController.owner.isViewAlive()) {
                    Log.d("VLCVideoFragment", "Fragment已销毁，跳过WiFi连接后的自动播放");
                } else {
                    Log.d("VLCVideoFragment", "开始播放设备AP视频流");
                    VlcVideoFragment player = wifiController.owner;
                    Log.d("VLCVideoFragment", "开始播放RTSP视频，最大重试次数: 3");
                    // 可变的重试计数
                    int[] attempt = {0};
                    // The counter starts at 0 and is held in a one-element array so the retrying
                    // code can update the value that later attempts read.
                    new DispatchRunnable(player, 10, attempt).run();
                }
                return;
            case 23:
                ((BleSerialReader) ((DispatchingReceiver) payload).target).startReading();
                return;
            case 24:
                LikeCallback likeCallback = (LikeCallback) payload;
                // busy is cleared first so a new action can be accepted whatever branch follows.
                // While the drag helper is settling, the item goes through dispatchState;
                // otherwise w is applied only when h_3 equals 2.
                likeCallback.busy = false;
                SideSheetBehavior sheetBehavior = (SideSheetBehavior) likeCallback.sheet;
                ViewDragHelper dragHelper = likeCallback.dragHelper;
                if (dragHelper != null && dragHelper.continueSettling(true)) {
                    likeCallback.dispatchState(likeCallback.item);
                } else if (sheetBehavior.getState() == SideSheetBehavior.STATE_SETTLING) {
                    sheetBehavior.setState(likeCallback.item);
                }
                return;
            default:
                ((HandlerThread) this.payload).quit();
                return;
        }
    }
}
