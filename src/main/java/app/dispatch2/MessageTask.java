/*
 * Runs one deferred action per instance, selected by an integer type code fixed at construction.
 * Each branch of run() casts target and payload to the types that code expects, so the code and
 * both objects must match or a ClassCastException follows. The actions cover playback-state
 * updates, message delivery, surface swaps, analytics events, Bluetooth command and connection
 * callbacks, diagnostics, UI notices and chat-reply handling. The instance holds no mutable state,
 * but many branches write fields on the target and rely on the thread that runs this task.
 */
package app.dispatch2;

import com.google.android.exoplayer2.C;
import android.content.pm.PackageManager;
import com.pelverex.ai.R;
import app.callback.IntCallback;


import app.core.DiagnosticPackage;



import app.media.VideoSize;

import app.media2.SharedExecutorHolder;

import paying.PermissionChecker;

import app.protocol.EcgBean;

import app.receiver.ListenerHolder;
import app.receiver.MediaPeriodHolder;
import app.receiver.MediaPeriodInfo;
import app.receiver.PlaybackController;
import app.receiver.PlaybackInfoUpdate;
import app.receiver.PlayerEvent;
import com.google.android.exoplayer2.PlayerMessage;
import app.receiver.PlaylistTimeline;
import com.google.android.exoplayer2.Timeline;

import com.google.android.exoplayer2.source.MediaSource;

import app.speech.Checks;
import app.speech.ReleasableHolder;
import app.speech.RecognitionManager;
import app.speech.Util2;

import app.video.SurfaceHolder;

import app.audio.ui.BleAudioFragment;

import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.decoder.DecoderCounters;

import ble.BleCommandHandler;
import measure.BleResultHandler;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.AudioTrack;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.widget.Toast;

import androidx.appcompat.app.SerialTaskExecutor;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.material.textfield.TextInputLayout;
import com.melnovel.melnovel.core.tools.BleIoQueue;
import com.melnovel.melnovel.core.tools.PendingTask;
import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.ChatMessage2;
import com.pelverex.ai.SpeakingPracticeActivity;
import com.pelverex.ai.SpeakingPracticeCallback;
import com.pelverex.ai.service.AiAdviceSpeechHelper;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AudioPlayer;
import com.pelverex.ai.service.BleCallback;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.ConnLogUploader;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.RecognitionSession;
import com.pelverex.ai.util.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import sytafen.retrofit2.MultiCallbackHolder;

// Runnable that performs one of several deferred actions, selected by type.
public final class MessageTask implements Runnable {
    /**
     * Chooses the branch in run(); codes 0 to 28 each have a case, and any other value reaches the
     * default branch.
     */
    public final int type;
    /**
     * The object acted on; its required class differs per type code and is cast without checks.
     */
    public final Object target;
    /**
     * The type-specific argument, such as a typeface, a byte array, a string, an exception or a
     * list; some branches accept null and others would throw.
     */
    public final Object payload;

    /**
     * Stores the three values only; nothing runs until run() is called, usually by a handler or
     * executor.
     */
    public MessageTask(Object target, int type, Object payload) {
        this.type = type;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Each case ends with return, so only one action runs per call.
        switch(this.type) {
            case 0:
                ((ProgressCallback) this.target).onTypefaceRetrieved((Typeface)this.payload);
                return;
            // Applies an incoming playback-info update to the controller, but only once every
            // outstanding operation has been acknowledged.
            case 1: {
                PlaybackController controller = (PlaybackController)this.target;
                PlaybackInfoUpdate playbackInfoUpdate = (PlaybackInfoUpdate)this.payload;
                // Acks count down toward zero. Example: pending 2 and an update carrying 1 leaves
                // 1, so nothing is applied; a later update carrying 1 brings it to 0 and applies
                // that update.
                controller.pendingOperationAcks -= playbackInfoUpdate.operationAcks;
                boolean discontinuity = true;
                // Discontinuity and change-reason flags are recorded even while acks are still
                // pending, so they carry forward to the update that is finally applied.
                if (playbackInfoUpdate.positionDiscontinuity) {
                    controller.pendingDiscontinuityReason = playbackInfoUpdate.discontinuityReason;
                    controller.pendingDiscontinuity = true;
                }

                if (playbackInfoUpdate.hasChangeReason) {
                    controller.pendingChangeReason = playbackInfoUpdate.changeReason;
                }

                // -9223372036854775807 is one above Long.MIN_VALUE and is passed on whenever no
                // new start position is computed.
                long newPlayingPeriodDurationUs = C.TIME_UNSET;
                if (controller.pendingOperationAcks == 0) {
                    Timeline newTimeline = playbackInfoUpdate.playbackInfo.timeline;
                    // When a non-empty timeline becomes empty, the masking window index and
                    // position are reset.
                    if (!controller.playbackInfo.timeline.isEmpty() && newTimeline.isEmpty()) {
                        controller.maskingWindowIndex = -1;
                        controller.maskingPositionMs = 0L;
                    }

                    if (!newTimeline.isEmpty()) {
                        List timelines = Arrays.asList(((PlaylistTimeline)newTimeline).timelines);
                        // Each child timeline is paired by index with a media period holder, so
                        // the two lists must be the same length or checkState fails.
                        Checks.checkState(timelines.size() == controller.mediaPeriodHolders.size());

                        for(int j = 0; j < timelines.size(); ++j) {
                            controller.mediaPeriodHolders.get(j).timeline = (Timeline)timelines.get(j);
                        }
                    }

                    long startPositionUs;
                    if (controller.pendingDiscontinuity) {
                        // A discontinuity is dropped when the update is for the same period at
                        // exactly the requested position, i.e. the seek landed where asked.
                        if (playbackInfoUpdate.playbackInfo.periodId.equals(controller.playbackInfo.periodId) && playbackInfoUpdate.playbackInfo.positionUs == controller.playbackInfo.requestedPositionUs) {
                            discontinuity = false;
                        }

                        if (discontinuity) {
                            // For non-ad periods the start is shifted into window time. Example:
                            // positionUs 2,000,000 plus positionInWindowUs 500,000 gives
                            // 2,500,000.
                            if (!newTimeline.isEmpty() && !playbackInfoUpdate.playbackInfo.periodId.isAd()) {
                                MediaPeriodInfo playingPeriod = playbackInfoUpdate.playbackInfo;
                                MediaSource.MediaPeriodId mediaPeriodId = playingPeriod.periodId;
                                final long mediaTimeUs = playingPeriod.positionUs;
                                newTimeline.getPeriodByUid(mediaPeriodId.periodUid, controller.period);
                                startPositionUs = mediaTimeUs + controller.period.positionInWindowUs;
                            } else {
                                startPositionUs = playbackInfoUpdate.playbackInfo.positionUs;
                            }

                            newPlayingPeriodDurationUs = startPositionUs;
                        } else {
                            newPlayingPeriodDurationUs = C.TIME_UNSET;
                        }
                    } else {
                        newPlayingPeriodDurationUs = C.TIME_UNSET;
                        discontinuity = false;
                    }

                    // Cleared before updatePlaybackInfo so one pending discontinuity is reported
                    // once only.
                    controller.pendingDiscontinuity = false;
                    controller.updatePlaybackInfo(playbackInfoUpdate.playbackInfo, 1, controller.pendingChangeReason, false, discontinuity, controller.pendingDiscontinuityReason, newPlayingPeriodDurationUs, -1, false);
                }
                return;
            }
            // Delivers a player message to its target and marks it processed in the finally block,
            // so the mark happens even when the handler throws.
            case 2: {
                PlayerMessage playerMessage = (PlayerMessage)this.payload;

                try {
                    // Empty block: only acquires and releases the message's monitor.
                    synchronized(playerMessage) {}
                    try {
                        playerMessage.getTarget().handleMessage(playerMessage.getType(), playerMessage.getPayload());
                    } finally {
                        playerMessage.markAsProcessed(true);
                    }
                    return;
                } catch (ExoPlaybackException e) {
                    Checks.logError("ExoPlayerImplInternal", "Unexpected error delivering message on external thread.", e);
                    throw new RuntimeException(e);
                }
            }
            // Reads the recognition manager's current state and passes it to the int callback held
            // in payload.
            case 3: {
                RecognitionManager recognitionManager = (RecognitionManager) this.target;
                int x = recognitionManager.getState();
                IntCallback listener = (IntCallback) this.payload;
                listener.onChanged(x);
                return;
            }
            // Stores the new video size on the controller, then sends it to listeners as event
            // code 25.
            case 4: {
                MultiCallback multiCallback = (MultiCallback) this.target;
                int v = Util2.sdkVersion;
                PlaybackController controller2 = ((ListenerHolder) multiCallback.secondary).controller;
                VideoSize size = (VideoSize) this.payload;
                controller2.videoSize = new com.google.android.exoplayer2.video.VideoSize(size.width, size.height, size.rotationDegrees, size.pixelRatio);
                PlayerEvent playerEvent = new PlayerEvent(controller2.videoSize);
                controller2.listeners.sendEvent(25, playerEvent);
                return;
            }
            // Builds an event time from the collector's current reading period and dispatches
            // event code 1020 carrying the session holder.
            case 5: {
                MultiCallback multiCallback = (MultiCallback) this.target;
                DecoderCounters sessionHolder = (DecoderCounters) this.payload;
                // Empty block: only acquires and releases the holder's monitor.
                synchronized(sessionHolder) {}
                int v2 = Util2.sdkVersion;
                AnalyticsCollector analyticsCollector = ((ListenerHolder)multiCallback.secondary).controller.analyticsCollector;
                // Event 1020 (video disabled) with the counters, through the collector's own call.
                analyticsCollector.onVideoDisabled(sessionHolder);
                return;
            }
            // Same pattern as case 5, reached through the holder's c field, but dispatches event
            // code 1013 with a fixed consumer instead of the session holder.
            case 6: {
                MultiCallbackHolder multiCallbackHolder = (MultiCallbackHolder) this.target;
                DecoderCounters sessionHolder = (DecoderCounters) this.payload;
                // Empty block: only acquires and releases the holder's monitor.
                synchronized(sessionHolder) {}
                int v3 = Util2.sdkVersion;
                AnalyticsCollector analyticsCollector2 = ((ListenerHolder)multiCallbackHolder.c).controller.analyticsCollector;
                // Event 1013 (audio disabled) with the counters.
                analyticsCollector2.onAudioDisabled(sessionHolder);
                return;
            }
            case 7:
                this.releaseAudioTrack();
                return;
            // Replaces the holder's surface with one wrapping the new texture and points every
            // listener's controller at it.
            case 8: {
                SurfaceHolder surfaceHolder = (SurfaceHolder) this.target;
                SurfaceTexture oldSurfaceTexture = surfaceHolder.surfaceTexture;
                Surface oldSurface = surfaceHolder.surface;
                SurfaceTexture surfaceTexture = (SurfaceTexture) this.payload;
                // The new surface is stored before listeners are told, so the holder already
                // reports it while they switch.
                Surface surface = new Surface(surfaceTexture);
                surfaceHolder.surfaceTexture = surfaceTexture;
                surfaceHolder.surface = surface;

                // Iteration runs over a copy-on-write snapshot, so listeners added or removed
                // during the loop do not disturb it.
                for (ListenerHolder listenerHolder : (CopyOnWriteArrayList<ListenerHolder>) surfaceHolder.listeners) {
                    listenerHolder.controller.setVideoSurface(surface);
                }

                // The old texture and surface are released only after every listener has moved to
                // the new surface.
                if (oldSurfaceTexture != null) {
                    oldSurfaceTexture.release();
                }

                if (oldSurface != null) {
                    oldSurface.release();
                }

                return;
            }
            case 9: {
                BleCommandHandler bleCommandHandler = (BleCommandHandler) this.target;
                // The null check means a command with no callback registered is silently dropped;
                // cases 10 and 11 have no such check and throw when the callback is null.
                if (bleCommandHandler.callback != null) {
                    bleCommandHandler.callback.onSendCMD((byte[])this.payload);
                }

                return;
            }
            case 10: {
                BleCommandHandler bleCommandHandler = (BleCommandHandler) this.target;
                bleCommandHandler.callback.onDone((EcgBean)this.payload);
                return;
            }
            case 11: {
                BleResultHandler bleResultHandler = (BleResultHandler) this.target;
                bleResultHandler.callback.onDone((EcgBean)this.payload);
                return;
            }
            // Runs the wrapped runnable; the finally block calls scheduler.scheduleNext() whether the
            // runnable returns normally or throws.
            case 12: {
                Runnable runnable = (Runnable) this.payload;
                SerialTaskExecutor scheduler = (SerialTaskExecutor) this.target;

                try {
                    runnable.run();
                    return;
                } finally {
                    scheduler.scheduleNext();
                }
            }
            // Posts a delayed job on the main looper, using an async handler from API 28 on and a
            // plain handler before that.
            case 13: {
                Handler handler;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    handler = Handler.createAsync(Looper.getMainLooper());
                } else {
                    handler = new Handler(Looper.getMainLooper());
                }

                // Math.max(1000, 1) is 1000, so the jitter is 0 to 999 ms and the total delay
                // falls between 5000 and 5999 ms.
                long delay = (new Random()).nextInt(Math.max(1000, 1));
                handler.postDelayed(new androidx.appcompat.app.BackgroundJob((Context) this.payload, 1), 5000L + delay);
                return;
            }
            // Sets a three-line error on the date input layout from string resources, the entered
            // text and today's date in the handler's format, then calls onInvalidDate() on
            // the handler.
            case 14: {
                com.google.android.material.datepicker.DateInputWatcher dateInputHandler = (com.google.android.material.datepicker.DateInputWatcher) this.target;
                TextInputLayout textInputLayout = dateInputHandler.textInputLayout;
                Context context = textInputLayout.getContext();
                String string = context.getString(R.string.mtrl_picker_invalid_format);
                // Spaces become non-breaking spaces so the inserted text and date are not split
                // across lines.
                String string2 = String.format(context.getString(R.string.mtrl_picker_invalid_format_use), ((String)this.payload).replace(' ', '\u00a0'));
                String string3 = context.getString(R.string.mtrl_picker_invalid_format_example);
                Date date = new Date(com.google.android.material.datepicker.UtcDatesBridge.getTodayCalendar().getTimeInMillis());
                string3 = String.format(string3, dateInputHandler.dateFormat.format(date).replace(' ', '\u00a0'));
                textInputLayout.setError(string + "\n" + string2 + "\n" + string3);
                dateInputHandler.onInvalidDate();
                return;
            }
            case 15:
                ((BleIoQueue) this.target).enqueue((PendingTask) this.payload);
                return;
            // A duration argument of 0 is Toast.LENGTH_SHORT.
            case 16:
                Toast.makeText((Context) this.target, (String) this.payload, Toast.LENGTH_SHORT).show();
                return;
            case 17: {
                // Passes the finished utterance id or text to the speech helper stored in the
                // action handler's payload.
                ActionHandler actionHandler = (ActionHandler) this.target;
                ((AiAdviceSpeechHelper) actionHandler.payload).onUtteranceDone((String) this.payload);
                return;
            }
            case 18: {
                App app = (App) this.target;
                Activity activity = (Activity) this.payload;
                App.callCheckAndRestoreWifi(app, activity);
                return;
            }
            case 19:
                App.showKickedOutDialogBuilder((Activity) this.target, (String) this.payload);
                return;
            // Resets the fragment's playing and paused flags, cancels pending progress updates and
            // refreshes the list before logging the error and showing it as a toast.
            case 20: {
                BleAudioFragment fragment1 = (BleAudioFragment) ((AudioPlayer) this.target).listener.target;
                fragment1.isPlaying = false;
                fragment1.isPaused = false;
                fragment1.cancelPendingUpdates();
                fragment1.notifyAdapter();
                String errMsg4 = (String) this.payload;
                Log.e("AudioProgress", "播放状态回调: ERROR, msg=" + errMsg4);
                fragment1.showToast(errMsg4);
                return;
            }
            // Only logs the recorder error; no state changes.
            case 21: {
                String errMsg5 = (String) this.payload;
                Log.e("RecorderActivity", "录音错误: " + errMsg5);
                return;
            }
            // Enables notifications on one characteristic by setting local notification and then
            // writing the client-config descriptor.
            case 22: {
                BleConnectionManager bleConnectionManager = (BleConnectionManager) this.target;
                // Every failure path calls completeOperation so the manager's operation sequence
                // can go on; only a successful descriptor write returns without calling it.
                if (bleConnectionManager.gatt != null) {
                    BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) this.payload;

                    if (characteristic == null) {
                        Log.e("BLEConnectionManager", "GATT或特征值为空，无法启用通知");
                        bleConnectionManager.completeOperation();
                        return;
                    }

                    // From API 31, BLUETOOTH_CONNECT is checked first; a nonzero checker result is
                    // treated as not granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && PermissionChecker.checkPermission(bleConnectionManager.app, "android.permission.BLUETOOTH_CONNECT") != PackageManager.PERMISSION_GRANTED) {
                        Log.e("BLEConnectionManager", "缺少BLUETOOTH_CONNECT权限，无法启用通知");
                        bleConnectionManager.completeOperation();
                        return;
                    }

                    try {
                        bleConnectionManager.gatt.setCharacteristicNotification(characteristic, true);
                    } catch (SecurityException notifyException) {
                        Log.e("BLEConnectionManager", "设置通知时无权限: " + notifyException.getMessage());
                        bleConnectionManager.completeOperation();
                        return;
                    }

                    // Without the client-config descriptor the remote device is never asked to
                    // notify, so that case is reported as a failure.
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(BleConnectionManager.CLIENT_CONFIG_DESCRIPTOR_UUID);
                    if (descriptor != null) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                        try {
                            bleConnectionManager.gatt.writeDescriptor(descriptor);
                            return;
                        } catch (SecurityException writeException) {
                            Log.e("BLEConnectionManager", "写入描述符时无权限: " + writeException.getMessage());
                            bleConnectionManager.completeOperation();
                            return;
                        }
                    } else {
                        Log.e("BLEConnectionManager", "特征值无CCCD描述符，无法启用通知");
                        bleConnectionManager.completeOperation();
                        return;
                    }
                } else {
                    Log.e("BLEConnectionManager", "GATT或特征值为空，无法启用通知");
                    bleConnectionManager.completeOperation();
                    return;
                }
            }
            // Passes the discovered service list to every registered callback, logging the service
            // and listener counts first.
            case 23: {
                BleConnectionManager bleConnectionManagerx = (BleConnectionManager) this.target;
                List services = (List) this.payload;
                int serviceCount = services.size();
                boolean primaryFound = false;
                CopyOnWriteArrayList<BleCallback> listeners = bleConnectionManagerx.listeners;
                String logTag = "BLEConnectionManager";
                Log.d(logTag, "分发服务发现回调: services=" + serviceCount + ", primary=" + primaryFound + ", extra=" + listeners.size());

                // Each callback is wrapped in try/catch so one throwing listener does not stop the
                // rest from being notified.
                for (BleCallback bleCallback : listeners) {
                    try {
                        bleCallback.onServicesDiscovered(services);
                    } catch (Exception callbackException) {
                        Log.e("BLEConnectionManager", "附加服务发现回调异常", callbackException);
                    }
                }

                return;
            }
            case 24: {
                BleConnectionManager bleConnectionManagerx2 = (BleConnectionManager) this.target;

                // Unlike case 23, there is no try/catch here, so an exception from one callback
                // stops delivery to the listeners after it.
                for (BleCallback bleCallback : bleConnectionManagerx2.listeners) {
                    bleCallback.onDataReceived((byte[])this.payload);
                }

                return;
            }
            // Sends the error text to every registered callback in turn, with the same propagation
            // behaviour as case 24.
            case 25: {
                BleConnectionManager bleConnectionManagerx3 = (BleConnectionManager) this.target;

                for (BleCallback bleCallback : bleConnectionManagerx3.listeners) {
                    bleCallback.onError((String)this.payload);
                }

                return;
            }
            case 26: {
                BleConnectionManager bleConnectionManagerx4 = (BleConnectionManager) this.target;
                bleConnectionManagerx4.connect((BluetoothDevice)this.payload);
                return;
            }
            // Builds a diagnostic report for the session, saves it to disk, then uploads it under
            // the same file name.
            case 27: {
                Context ctx = (Context)this.target;

                try {
                    DiagnosticPackage pkg = ConnectionDiagnostics.buildReport(ctx, (RecognitionSession)this.payload);
                    String content = pkg.content;
                    String fileName = pkg.fileName;
                    ConnectionDiagnostics.saveToDisk(ctx, fileName, content);
                    ConnLogUploader.upload(ctx, fileName, content);
                    return;
                } catch (Exception ex) {
                    Log.w("ConnDiagLog", "诊断日志组包/落盘失败: " + ex.getMessage(), ex);
                    return;
                }
            }
            // Payload is a three-element array: reply, full text, translation; a shorter array
            // throws on indexing.
            case 28: {
                String[] parts = (String[]) this.payload;
                String reply = parts[0];
                String fullText = parts[1];
                String translation = parts[2];
                SpeakingPracticeCallback speechPracticeCallback = (SpeakingPracticeCallback) this.target;
                SpeakingPracticeActivity activitySP = speechPracticeCallback.activity;
                // Clears the waiting flag first, so a new request can be made once this reply is
                // handled.
                activitySP.awaitingReply = false;
                ArrayList<ChatMessage2> messages = activitySP.messages;
                // Scans from the end for the latest user message and replaces it with a copy
                // carrying the translation. Example: with a user message at 0 and an assistant
                // reply at 1, index 0 is replaced.
                if (translation != null && !translation.isEmpty()) {
                    for (int i = messages.size() - 1; i >= 0; --i) {
                        ChatMessage2 msg = messages.get(i);
                        if (!msg.isAssistant) {
                            messages.set(i, new ChatMessage2(msg.text, translation, false));
                            break;
                        }
                    }
                }

                // The assistant reply is appended after the translation update and shown before it
                // is added to the model history and spoken in English.
                messages.add(new ChatMessage2(reply, fullText, true));
                activitySP.renderMessages();
                activitySP.llmHistory.add("assistant: " + reply);
                activitySP.setStatus("AI 正在说话…");
                activitySP.greetingSent = true;
                activitySP.speak(reply, "en");
                return;
            }
            // Handles a failed chat reply for every type code not listed above; payload must be an
            // Exception and target a practice callback.
            default: {
                String errMsg2 = ((Exception) this.payload).getMessage();
                SpeakingPracticeCallback speechPracticeCallback2 = (SpeakingPracticeCallback) this.target;
                SpeakingPracticeActivity activitySP2 = speechPracticeCallback2.activity;
                activitySP2.awaitingReply = false;
                // When offline, the activity is flagged to resume later and asked to reconnect;
                // otherwise the error message is shown in the status line.
                if (!AppUtils.isNetworkAvailable(activitySP2)) {
                    activitySP2.pendingNetworkResume = true;
                    AppUtils.ensureNetworkConnected(activitySP2);
                    activitySP2.setStatus("网络未连接，请联网后轻触继续");
                } else {
                    activitySP2.setStatus("AI 回复失败：" + errMsg2);
                }

                return;
            }
        }
    }

    /**
     * Flushes and releases the audio track, then signals the holder and drops the shared
     * pending-release count.
     */
    private final void releaseAudioTrack() {
        AudioTrack audioTrack = (AudioTrack) this.target;
        ReleasableHolder handlerHolder = (ReleasableHolder) this.payload;

        try {
            audioTrack.flush();
            audioTrack.release();
        } finally {
            // The finally block runs even when flush or release throws, so the waiter is always
            // signalled and the count always drops.
            handlerHolder.signal();

            // The count is changed under the shared lock so concurrent releases cannot skip the
            // zero check.
            synchronized(SharedExecutorHolder.releaseLock) {
                --SharedExecutorHolder.pendingReleaseCount;
                // When the last pending release finishes, the shared executor is shut down and its
                // field set to null.
                if (SharedExecutorHolder.pendingReleaseCount == 0) {
                    SharedExecutorHolder.releaseExecutor.shutdown();
                    SharedExecutorHolder.releaseExecutor = null;
                }
            }
        }
    }
}
