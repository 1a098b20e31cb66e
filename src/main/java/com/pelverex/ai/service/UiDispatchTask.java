/*
 * Packs a deferred piece of work into one Runnable, so it can be posted to a handler, a thread or
 * runOnUiThread and run later with its captured arguments. The kind passed at construction selects
 * the branch in run. owner, payload and detail are cast to whatever that branch expects, so a kind
 * paired with the wrong argument types fails with a ClassCastException only when run executes. The
 * branches cover HTTP error reporting, Bluetooth connection re-checks, update dialogs, a layout
 * height cap, speech feedback, recognition results, audio playback, Wi-Fi connection, image and
 * tap handling, and handing results to call and request callbacks.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.R;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.android.exoplayer2.source.MediaLoadData;
import com.google.android.exoplayer2.source.MediaSourceEventListener;

import com.pelverex.ai.ActionHandler;
import com.pelverex.ai.ActivityTask;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.RecorderCallback;
import com.pelverex.ai.util.AppUpdateManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.view.CallbackUtteranceListener;
import com.pelverex.ai.view.VoiceCommandView;

import app.audio.ui.BleAudioFragment;
import app.audio.ui.DelayedTouchListener;
import app.audio.ui.FileFragment;
import app.audio.ui.WifiConnectFragment;
import app.audio.ui.WifiToastRunnable;
import app.wake.support.VisualMemory;
import app.speech.RecognitionManager;
import L4.ComponentHolder;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class UiDispatchTask implements Runnable {
    /**
     * Branch selector for run; each value is tied to one fixed pairing of owner, payload and
     * detail types.
     */
    public final int kind;
    public final Object owner;
    public final Object payload;
    public final Object detail;

    public UiDispatchTask(int kind, Object owner, Object payload, Object detail) {
        this.kind = kind;
        this.owner = owner;
        this.payload = payload;
        this.detail = detail;
    }

    /**
     * Stores the same three fields as the other constructor; the String-typed detail only changes
     * which overload the compiler picks.
     */
    public UiDispatchTask(int kind, Object owner, Object payload, String detail) {
        this.kind = kind;
        this.owner = owner;
        this.detail = detail;
        this.payload = payload;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0: {
                KefuAuthCallback authCallback = (KefuAuthCallback) this.owner;
                Response response = (Response) this.payload;
                String message = (String) this.detail;
                // Cases 0 to 2 differ only in the callback type. Each reports the response code
                // from payload and the message in detail as one string, so code 500 with message
                // "timeout" becomes "HTTP 500: timeout".
                authCallback.onError("HTTP " + response.code() + ": " + message);
                return;
            }
            case 1: {
                ActionHandler actionHandler = (ActionHandler) this.owner;
                Response response = (Response) this.payload;
                String message = (String) this.detail;
                actionHandler.onError("HTTP " + response.code() + ": " + message);
                return;
            }
            case 2: {
                ResultCallback4 processData = (ResultCallback4) this.owner;
                Response response = (Response) this.payload;
                String message = (String) this.detail;
                processData.onError("HTTP " + response.code() + ": " + message);
                return;
            }
            case 3: {
                File sourceFile = (File) this.detail;
                sourceFile.getAbsolutePath();
                RecorderCallback recorderCallback = (RecorderCallback) this.owner;
                File outputFile = (File) this.payload;
                Log.d("RecorderActivity", "转换完成: " + outputFile.getAbsolutePath());
                // The converted output file is handed back on the recorder activity's UI thread as
                // an ActivityTask of kind 24.
                recorderCallback.activity.runOnUiThread(new ActivityTask(recorderCallback, 24, outputFile));
                return;
            }
            case 4: {
                BluetoothScoManager bluetoothScoManager = (BluetoothScoManager) this.owner;
                // Before acting on the reported loss of lostDevice, this re-checks whether the
                // device at address is still connected. It tries the headset profile, then A2DP,
                // then the link state, and a failing check falls through to the next one.
                String address = (String) this.detail;
                BluetoothDevice lostDevice = (BluetoothDevice) this.payload;
                BluetoothDevice connectedDevice = null;
                // With a null or empty address none of the checks run, and the loss is handled
                // directly below.
                if (address != null && !address.isEmpty()) {
                    if (bluetoothScoManager.headsetProxy != null) {
                        try {
                            // A match in the headset profile's connected list ends the search. An
                            // exception from the proxy is logged and leaves connectedDevice null,
                            // so the A2DP check still runs.
                            Iterator<BluetoothDevice> it = bluetoothScoManager.headsetProxy.getConnectedDevices().iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    BluetoothDevice next = it.next();
                                    if (address.equals(next.getAddress())) {
                                        connectedDevice = next;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Headset连接状态检查失败: "), "SystemBluetoothManager");
                        }
                    }
                    // A2DP is consulted only when the headset profile found nothing.
                    if (connectedDevice == null && bluetoothScoManager.a2dpProxy != null) {
                        try {
                            Iterator<BluetoothDevice> it = bluetoothScoManager.a2dpProxy.getConnectedDevices().iterator();
                            while (true) {
                                if (it.hasNext()) {
                                    BluetoothDevice next = it.next();
                                    if (address.equals(next.getAddress())) {
                                        connectedDevice = next;
                                        break;
                                    }
                                } else {
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("A2DP连接状态检查失败: "), "SystemBluetoothManager");
                        }
                    }
                    if (connectedDevice == null && !BluetoothScoManager.isHuaweiOrHonor()) {
                        // Fall back to the ACL link state via reflection
                        try {
                            // If isConnected is missing or throws, the catch logs it and the
                            // device stays unconnected. When isHuaweiDevice reports true, this
                            // fallback is skipped and only logged.
                            BluetoothDevice remoteDevice = bluetoothScoManager.bluetoothAdapter.getRemoteDevice(address);
                            if (remoteDevice != null) {
                                if (((Boolean) BluetoothDevice.class.getMethod("isConnected").invoke(remoteDevice)).booleanValue()) {
                                    connectedDevice = remoteDevice;
                                    Log.d("SystemBluetoothManager", "Profile未检测到连接，但ACL链路已连接（兼容模式）: " + address);
                                }
                            }
                        } catch (Exception e) {
                            Log.d("SystemBluetoothManager", "ACL连接状态检查不可用: " + e.getMessage());
                        }
                    } else if (connectedDevice == null && BluetoothScoManager.isHuaweiOrHonor()) {
                        Log.d("SystemBluetoothManager", "华为/荣耀设备跳过ACL兜底检查，避免Super Device预连接误报: ".concat(address));
                    }
                    // A confirmed connection makes this device the current one, sets both
                    // connection flags and returns, so the reported loss is ignored. A null or
                    // empty name is replaced by a default label used only for logging.
                    if (connectedDevice != null) {
                        bluetoothScoManager.connectedDevice = connectedDevice;
                        bluetoothScoManager.audioConnected = true;
                        String name = connectedDevice.getName();
                        if (name == null || name.isEmpty()) {
                            name = "蓝牙设备";
                        }
                        Log.d("SystemBluetoothManager", "检测到Profile已连接，更新音频连接状态: ".concat(name));
                        Log.i("SystemBluetoothManager", "华为/荣耀Profile已自动恢复，无需处理断开");
                        bluetoothScoManager.audioProfileConnected = true;
                        return;
                    }
                }
                // While invitationProtection is set, a loss that was not disproved is ignored and
                // no flags change.
                if (bluetoothScoManager.invitationProtection) {
                    return;
                }
                bluetoothScoManager.audioProfileConnected = false;
                // The profile flag is always cleared here, but handleAudioDisconnect runs only
                // when the lost device is the one currently stored as connected; the loss of any
                // other device changes nothing else.
                if (lostDevice.equals(bluetoothScoManager.connectedDevice)) {
                    bluetoothScoManager.handleAudioDisconnect();
                    return;
                }
                return;
            }
            case 5:
                // Cases 5 and 6 forward detail before payload to their dialog helper.
                MainActivity.invokeUpdatePreparationDialog(((VideoPreparationManager) this.owner).listener.activity, (String) this.detail, (String) this.payload);
                return;
            case 6:
                AppUpdateManager.showUpdateDialog((Activity) this.owner, (String) this.detail, (String) this.payload);
                return;
            case 7: {
                // The cap is 320dp converted by AppUtils.dpToPx. If that gives 960px, a 1200px
                // layout makes the scroll view 960px tall, while shorter content keeps its height.
                // The height is read when this runs, so it must run after layout, because an
                // unmeasured view reports 0 and is never capped.
                int maxHeight = AppUtils.dpToPx((Activity) this.owner, 320.0f);
                if (((LinearLayout) this.payload).getHeight() > maxHeight) {
                    ScrollView scrollView = (ScrollView) this.detail;
                    ViewGroup.LayoutParams layoutParams = scrollView.getLayoutParams();
                    layoutParams.height = maxHeight;
                    scrollView.setLayoutParams(layoutParams);
                    return;
                }
                return;
            }
            case 8: {
                VoiceCommandView voiceCommandView = (VoiceCommandView) this.owner;
                String text = (String) this.detail;
                TextToSpeech textToSpeech = voiceCommandView.tts;
                // Without an engine, or before it is ready, the view's other speech path is used
                // and no listener or timers are set up.
                if (textToSpeech == null || !voiceCommandView.ttsReady) {
                    voiceCommandView.speakWithAzure(text);
                    return;
                }
                // The time-based id lets the progress listener match events from this utterance
                // only.
                String utteranceId = "tts_record_feedback_" + System.currentTimeMillis();
                // One-element arrays let the listener and both runnables share and change the
                // started and done flags.
                boolean[] startedFlag = {false};
                boolean[] doneFlag = {false};
                Handler handler = new Handler(Looper.getMainLooper());
                ServiceTask serviceTask = new ServiceTask(doneFlag, 6, (BluetoothScoManager) this.payload);
                MultiTaskRunnable multiTaskRunnable = new MultiTaskRunnable(voiceCommandView, startedFlag, doneFlag, text);
                // The listener is installed before speak so that no progress event of this
                // utterance is missed; it receives the handler and both runnables.
                voiceCommandView.tts.setOnUtteranceProgressListener(new CallbackUtteranceListener(utteranceId, startedFlag, handler, multiTaskRunnable, serviceTask));
                // Both runnables are scheduled on the main looper regardless of speech progress:
                // multiTaskRunnable after 800ms and serviceTask after 4000ms.
                handler.postDelayed(multiTaskRunnable, 800L);
                handler.postDelayed(serviceTask, 4000L);
                // Queue mode 0 is TextToSpeech.QUEUE_FLUSH, which drops anything still queued on
                // the engine; a null params bundle uses the defaults.
                voiceCommandView.tts.speak(text, 0, null, utteranceId);
                Log.d("DraggableComponent", "录像/录音反馈已按SCO路由播报: ".concat(text));
                return;
            }
            case 9: {
                RecognitionManager recognitionManager = (RecognitionManager) this.owner;
                VoiceCommandView voiceCommandView = (VoiceCommandView) recognitionManager.lock;
                // When eyeOn is set, the result is dropped: it is neither stored nor spoken.
                if (voiceCommandView.eyeOn) {
                    Log.d("DraggableComponent", "用户已取消，跳过识别结果播放");
                    return;
                }
                String result = (String) this.detail;
                // Only results in visual mode or under a custom prompt are remembered; all other
                // results go straight to speakText unchanged.
                if (voiceCommandView.visualMode || voiceCommandView.hasCustomPrompt) {
                    if (voiceCommandView.hasCustomPrompt) {
                        VoiceCommandView.enterVisualModeAfterRecognition(voiceCommandView);
                    }
                    try {
                        // A JSON result with a non-empty description fills the memory fields
                        // directly, resets rounds to 1 and replaces the spoken text with the
                        // description. For example, {"object_name":"cup","description":"a red
                        // cup"} stores cup and speaks "a red cup". An empty description or
                        // non-JSON text is stored raw through store.
                        JSONObject json = new JSONObject(result);
                        String description = json.optString("description", "");
                        if (!description.isEmpty()) {
                            VisualMemory visualMemory = voiceCommandView.memory;
                            String objectName = json.optString("object_name", "");
                            String category = json.optString("category", "");
                            visualMemory.objectName = objectName;
                            visualMemory.description = description;
                            visualMemory.storedAt = System.currentTimeMillis();
                            visualMemory.rounds = 1;
                            Log.d("VisualMemory", String.format("记忆已存储: object=%s, category=%s, rounds=%d", objectName, category, 1));
                            result = description;
                        } else {
                            voiceCommandView.memory.store(result);
                        }
                    } catch (JSONException e) {
                        voiceCommandView.memory.store(result);
                    }
                    // In every remembered case payload is attached as the memory note, and
                    // onVisualTimeout runs before the text is spoken.
                    voiceCommandView.memory.note = (String) this.payload;
                    Log.d("DraggableComponent", "[VisualMode] 识别结果已存入记忆, rounds=" + voiceCommandView.memory.rounds);
                    voiceCommandView.onVisualTimeout();
                }
                voiceCommandView.speakText(result);
                return;
            }
            case 10:
                // Cases 10 and 11 play the audio bytes in payload, with detail, on the
                // VoiceCommandView reached through their owner.
                VoiceCommandView.playAzureTtsAudio((VoiceCommandView) ((WorkerHolder) this.owner).context, (byte[]) this.payload, (String) this.detail);
                return;
            case 11:
                VoiceCommandView.playAzureTtsAudio((VoiceCommandView) ((DispatchingCallback) this.owner).secondary, (byte[]) this.payload, (String) this.detail);
                return;
            case 12: {
                BleAudioFragment bleAudioFragment = (BleAudioFragment) this.owner;
                androidx.recyclerview.widget.RecyclerView.Adapter<?> adapter = bleAudioFragment.audioAdapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                // The summary dialog receives the holder in payload and the text in detail.
                bleAudioFragment.showSummaryDialog((ComponentHolder) this.payload, (String) this.detail);
                return;
            }
            case 13: {
                WifiConnectFragment wifiConnectFragment = (WifiConnectFragment) this.owner;
                try {
                    // All Wi-Fi steps sit inside the try, so any exception, including an
                    // interrupted sleep, is logged and reported on the UI thread through
                    // ServiceTask kind 14.
                    WifiManager wifiManager = (WifiManager) wifiConnectFragment.activity.getApplicationContext().getSystemService("wifi");
                    if (wifiManager == null) {
                        // Without a WifiManager only a toast is posted, and no connection is
                        // attempted.
                        wifiConnectFragment.activity.runOnUiThread(new WifiToastRunnable(wifiConnectFragment, 0));
                    } else {
                        int sdkInt = Build.VERSION.SDK_INT;
                        // A nonzero result from this permission check posts a warning toast, yet
                        // the connection attempt still goes ahead.
                        if (androidx.core.content.ContextCompat.checkSelfPermission(wifiConnectFragment.activity, "android.permission.ACCESS_FINE_LOCATION") != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                            wifiConnectFragment.activity.runOnUiThread(new WifiToastRunnable(wifiConnectFragment, 1));
                            Log.w("ChannelFragment", "缺少位置权限，但尝试继续连接WiFi");
                        }
                        if (!wifiManager.isWifiEnabled()) {
                            // After enabling Wi-Fi, the thread sleeps 3 seconds to give the radio
                            // time before connecting; this blocks whichever thread runs the task.
                            wifiManager.setWifiEnabled(true);
                            wifiConnectFragment.activity.runOnUiThread(new WifiToastRunnable(wifiConnectFragment, 2));
                            Thread.sleep(3000L);
                        }
                        String ssid = (String) this.detail;
                        String password = (String) this.payload;
                        // API 29 and later use connectModern, and older releases use connectLegacy
                        // with the WifiManager; a false result logs and posts a failure toast.
                        if (!(sdkInt >= 29 ? wifiConnectFragment.connectModern(ssid, password) : wifiConnectFragment.connectLegacy(wifiManager, ssid, password))) {
                            Log.e("ChannelFragment", "WiFi连接失败");
                            wifiConnectFragment.activity.runOnUiThread(new WifiToastRunnable(wifiConnectFragment, 3));
                        }
                    }
                    return;
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.u(e, new StringBuilder("连接WiFi时发生错误: "), "ChannelFragment", e);
                    wifiConnectFragment.activity.runOnUiThread(new ServiceTask(wifiConnectFragment, 14, e));
                    return;
                }
            }
            case 14: {
                FileFragment fileFragment = (FileFragment) this.owner;
                ImageView imageView = (ImageView) this.payload;
                String expectedTag = (String) this.detail;
                fileFragment.getClass();
                Object tag = imageView.getTag();
                // Only update the image if the view still belongs to the same item
                if (expectedTag != null && expectedTag.equals(tag)) {
                    // A null expected tag never matches, so nothing is set in that case either.
                    imageView.setImageResource(R.color.thumbnail_placeholder);
                }
                return;
            }
            case 15: {
                DelayedTouchListener delayedTouchListener = (DelayedTouchListener) this.owner;
                // tapCount is read only when this runs: one tap dismisses the payload, two taps
                // switch between FIT_CENTER and CENTER_CROP, and any other count does nothing.
                if (delayedTouchListener.tapCount == 1) {
                    ((androidx.appcompat.app.AlertDialog) this.payload).dismiss();
                } else if (delayedTouchListener.tapCount == 2) {
                    ImageView imageView = (ImageView) this.detail;
                    if (imageView.getScaleType() == ImageView.ScaleType.FIT_CENTER) {
                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
                // The count is reset in every case, so the next gesture starts from zero.
                delayedTouchListener.tapCount = 0;
                return;
            }
            case 16: {
                sytafen.retrofit2.ExecutorCallbackCall call = (sytafen.retrofit2.ExecutorCallbackCall) ((DispatchingCallback) this.owner).secondary;
                ((sytafen.retrofit2.RetrofitCallback) this.payload).onFailure(call, (Throwable) this.detail);
                return;
            }
            case 17: {
                sytafen.retrofit2.ExecutorCallbackCall call = (sytafen.retrofit2.ExecutorCallbackCall) ((DispatchingCallback) this.owner).secondary;
                // A call that is canceled by the time this runs reports an IOException with
                // message "Canceled" to onFailure, instead of passing the response in detail to onResponse.
                boolean isCanceled = call.delegate.isCanceled();
                sytafen.retrofit2.RetrofitCallback callback = (sytafen.retrofit2.RetrofitCallback) this.payload;
                if (isCanceled) {
                    callback.onFailure(call, new IOException("Canceled"));
                    return;
                } else {
                    callback.onResponse(call, (sytafen.retrofit2.MultiCallbackHolder) this.detail);
                    return;
                }
            }
            case 18: {
                MediaSourceEventListener.EventDispatcher dispatcher = (MediaSourceEventListener.EventDispatcher) this.owner;
                ((MediaSourceEventListener) this.payload).onDownstreamFormatChanged(dispatcher.windowIndex, dispatcher.mediaPeriodId, (MediaLoadData) this.detail);
                return;
            }
            default: {
                ValueHolder holder = ((y1.RtpDataLoadable) this.owner).eventListener;
                String text = (String) this.detail;
                y1.RtpLoadInfo loadInfo = (y1.RtpLoadInfo) holder.value;
                // The transport is stored on the load info before the data channel is processed.
                loadInfo.transport = text;
                y1.RtpDataChannel dataChannel = (y1.RtpDataChannel) this.payload;
                y1.InterleavedBinaryDataListener result = dataChannel.getInterleavedBinaryDataListener();
                y1.RtspMediaPeriod period = loadInfo.period;
                // A non-null listener is put into the channel's listener map under the data channel's
                // local port, autoboxed as an Integer, and isUsingRtpTcp is set. maybeSetupTracks is called
                // whether or not there was a result.
                if (result != null) {
                    y1.RtspClient rtspClient = period.rtspClient;
                    int localPort = dataChannel.getLocalPort();
                    y1.RtspMessageChannel messageChannel = rtspClient.messageChannel;
                    messageChannel.interleavedBinaryDataListeners.put(localPort, result);
                    period.isUsingRtpTcp = true;
                }
                period.maybeSetupTracks();
                return;
            }
        }
    }
}
