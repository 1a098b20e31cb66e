/*
 * One class serves several roles, picked by kind, and reuses host, payload and connected
 * differently in each. For kind 0, host is a single-thread executor and payload an Azure
 * SpeechConfig used by speak. Kind 1 owns a becoming-noisy receiver and an application context.
 * Kind 3 and other activity-built kinds relay BLE connect results to ConnectDeviceActivity or
 * DeviceSelectActivity. Kind 5 applies a RobotSettings save result and kind 7 posts a BLE event.
 * Every callback casts host to the type its kind expects, so a method must only be reached on an
 * instance built for that role.
 */
package com.pelverex.ai.service;

import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.BaseActivity;

import app.ble.handler.BleHandler;
import event.EventBus;
import app.logging.Callback2;
import receiver.AudioNoisyReceiver;
import app.receiver.ListenerHolder;
import rssi.RssiBuilder;
import subtitle.model.SegmentState;

import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.DeviceConnectRunnable2;
import com.pelverex.ai.DeviceConnectTask;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.ReconnectToastTask;
import com.pelverex.ai.ReconnectToastTask2;
import com.pelverex.ai.RobotSettingsActivity;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.model.RobotSettings;
import com.pelverex.ai.util.RemoteAiConfig;

import java.net.URI;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

public final class TtsDeviceSession implements BleDeviceCallback, ResultListener, Callback2 {
    /**
     * Lazily created kind-0 instance, shared through getInstance.
     */
    public static TtsDeviceSession instance;
    public final int kind;
    /**
     * Meaning depends on kind: TTS initialised, receiver registered, device found, or the
     * requested switch state.
     */
    public boolean connected;
    public Object host;
    public Object payload;

    public TtsDeviceSession(int kind) {
        this.kind = kind;
        // Kind 2 returns before any setup, leaving host and payload null and connected false.
        switch (kind) {
            case 2:
                return;
            default:
                // Cleared first so that, if building the SpeechConfig throws, speak keeps
                // rejecting requests.
                this.connected = false;
                this.host = Executors.newSingleThreadExecutor();
                try {
                    this.payload = SpeechConfig.fromEndpoint(new URI(RemoteAiConfig.getConfig("azure_endpoint",
                            "https://chinanorth3.api.cognitive.azure.cn/sts/v1.0/issuetoken")),
                            "YOUR_AZURE_SPEECH_KEY");
                    // Set only after fromEndpoint returns without throwing.
                    this.connected = true;
                    Log.d("AzureTTSService", "Azure TTS 初始化成功，终结点: ".concat(RemoteAiConfig.getConfig("azure_endpoint",
                            "https://chinanorth3.api.cognitive.azure.cn/sts/v1.0/issuetoken")));
                } catch (Exception e) {
                    com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Azure TTS 初始化失败: "), "AzureTTSService");
                    this.connected = false;
                }
                return;
        }
    }

    public static synchronized TtsDeviceSession getInstance() {
        // Synchronized so that concurrent first calls build only one instance.
        if (instance == null) {
            instance = new TtsDeviceSession(0);
        }
        return instance;
    }

    private void handleDevice(final BleDevice bleDevice) {
    }

    private void handleDeviceHistory(BleDevice device) {
    }

    private void handleNotify(String characteristicUuid, Object data, byte[] rawData) {
    }

    private void handleWrite(String characteristicUuid, Object data, byte[] rawData) {
    }

    @Override
    public void onDataReceived(String param, Object param2, byte[] bytes) {
        int i = this.kind;
    }

    @Override
    public void onDeviceConnected(BleDevice bleDevice) {
        int i = this.kind;
    }

    @Override
    public void onDisconnected() {
        switch (this.kind) {
            case 3:
                // Reports a disconnect only if no device was found first. onDeviceFound sets
                // connected, so a drop after success posts nothing.
                if (!this.connected) {
                    ((ConnectDeviceActivity) this.host).runOnUiThread(new DeviceConnectTask(this, 1));
                }
                break;
            default:
                if (!this.connected) {
                    ((DeviceSelectActivity) this.host).runOnUiThread(new DeviceConnectRunnable2(this, 1));
                }
                break;
        }
    }

    @Override
    public void onError(String str) {
        switch (this.kind) {
            // Kind 3 posts ReconnectToastTask2 mode 0 to ConnectDeviceActivity; every other kind
            // assumes a DeviceSelectActivity host.
            case 3:
                ((ConnectDeviceActivity) this.host).runOnUiThread(new ReconnectToastTask2(this, str, 0));
                break;
            default:
                ((DeviceSelectActivity) this.host).runOnUiThread(new ReconnectToastTask(this, str, 0));
                break;
        }
    }

    @Override
    public void onError2(String message) {
        // Kind 5 save failure. The lock is released even when the activity is gone; the switch is
        // then set back to the opposite of the requested state.
        RobotSettingsActivity robotSettingsActivity = (RobotSettingsActivity) this.host;
        robotSettingsActivity.switchLocked = false;
        if (robotSettingsActivity.isFinishing() || robotSettingsActivity.isDestroyed()) {
            return;
        }
        // Revert the switch without triggering its change listener
        robotSettingsActivity.dirty = true;
        robotSettingsActivity.enableSwitch.setChecked(!this.connected);
        robotSettingsActivity.dirty = false;
        robotSettingsActivity.enableSwitch.setEnabled(true);
        // Duration 1 is Toast.LENGTH_LONG, and the error text comes from describeError.
        Toast.makeText(robotSettingsActivity,
                "自动回复没存上" + RobotSettingsActivity.parenthesize(robotSettingsActivity, message) + "，再试一次", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSuccess(Object obj) {
        RobotSettingsActivity robotSettingsActivity = (RobotSettingsActivity) this.host;
        robotSettingsActivity.switchLocked = false;
        if (robotSettingsActivity.isFinishing() || robotSettingsActivity.isDestroyed()) {
            return;
        }
        // The activity adopts the settings this session was created with, and the toast reflects
        // the requested state.
        robotSettingsActivity.robotSettings = (RobotSettings) this.payload;
        robotSettingsActivity.enableSwitch.setEnabled(true);
        Toast.makeText(robotSettingsActivity, this.connected ? "自动回复已开启" : "自动回复已关闭", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDeviceFound(BleDevice bleDevice) {
        switch (this.kind) {
            case 3:
                // Marked found before the history write and the UI post, so a later onDisconnected
                // stays silent.
                this.connected = true;
                ConnectDeviceActivity connectDeviceActivity = (ConnectDeviceActivity) this.host;
                String melnovelDeviceMac = ConnectDeviceActivity.getMelnovelDeviceMac(connectDeviceActivity, bleDevice);
                // A history entry with the current time, a fixed -50 and the name held in payload
                // is written only when a non-empty MAC is resolved.
                if (!melnovelDeviceMac.isEmpty()) {
                    connectDeviceActivity.deviceHistoryManager.addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), -50, (String) this.payload, melnovelDeviceMac));
                }
                connectDeviceActivity.runOnUiThread(new DeviceConnectTask(this, 0));
                break;
            default:
                this.connected = true;
                DeviceSelectActivity deviceSelectActivity = (DeviceSelectActivity) this.host;
                String melnovelMac = DeviceSelectActivity.getMelnovelMac(deviceSelectActivity, bleDevice);
                if (!melnovelMac.isEmpty()) {
                    DeviceSelectActivity.getHistoryStore(deviceSelectActivity).addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), -50, (String) this.payload, melnovelMac));
                }
                deviceSelectActivity.runOnUiThread(new DeviceConnectRunnable2(this, 0));
                break;
        }
    }

    @Override
    public void onStatus(String str) {
        switch (this.kind) {
            case 3:
                // Kind 3 closes the current diagnostics session as a failure, with the status
                // text, before showing it.
                ConnectionDiagnostics.endCurrentSession("melnovel_fail", "Y911 重连失败: " + str);
                ((ConnectDeviceActivity) this.host).runOnUiThread(new ReconnectToastTask2(this, str, 1));
                break;
            default:
                ((DeviceSelectActivity) this.host).runOnUiThread(new ReconnectToastTask(this, str, 1));
                break;
        }
    }

    public TtsDeviceSession(BaseActivity activity, String str, int i) {
        // Kind comes from the caller. Payload is a device name string, and connected stays false
        // until a device is found.
        this.kind = i;
        this.host = activity;
        this.payload = str;
        this.connected = false;
    }

    public TtsDeviceSession(RobotSettingsActivity activity, RobotSettings settings, boolean connected) {
        this.kind = 5;
        this.host = activity;
        this.payload = settings;
        this.connected = connected;
    }

    public TtsDeviceSession(Context context, Handler handler, ListenerHolder listener) {
        this.kind = 1;
        // The application context is kept rather than the caller's, so it outlives any activity
        // that created the session.
        this.payload = context.getApplicationContext();
        this.host = new AudioNoisyReceiver(this, handler, listener);
    }

    public TtsDeviceSession(BleHandler bleHandler, String str, String str2, String str3, boolean z, boolean z2) {
        this.kind = 7;
        this.host = bleHandler;
        this.payload = str;
        this.connected = z2;
    }

    public TtsDeviceSession(String str, AiFailureReason aiFailureReason, boolean z) {
        this.kind = 6;
        this.payload = str;
        this.host = aiFailureReason;
        this.connected = z;
    }

    @Override
    public void invoke() {
        // Does nothing when the handler has no identifier for the payload; otherwise posts a
        // type-7 SegmentState with a new RssiBuilder to the EventBus.
        String identifier = BleHandler.findIdentifier((BleHandler) this.host, (String) this.payload);
        if (identifier != null) {
            RssiBuilder rssiBuilder = new RssiBuilder();
            if (!this.connected) {
                new Exception();
                EventBus.post(SegmentState.create(7, identifier, rssiBuilder));
            } else {
                EventBus.post(SegmentState.create(7, identifier, rssiBuilder));
            }
        }
    }

    public void setAudioNoisyReceiverEnabled(boolean enabled) {
        AudioNoisyReceiver receiver = (AudioNoisyReceiver) this.host;
        Context context = (Context) this.payload;
        // Connected mirrors registration. Enabling twice registers once, and disabling an
        // unregistered receiver is skipped, which avoids the IllegalArgumentException that
        // unregisterReceiver throws for unknown receivers.
        if (enabled && !this.connected) {
            context.registerReceiver(receiver, new IntentFilter("android.media.AUDIO_BECOMING_NOISY"));
            this.connected = true;
        } else if (!enabled && this.connected) {
            context.unregisterReceiver(receiver);
            this.connected = false;
        }
    }

    public void speak(String str, String str2, ShareThumbnailCallback shareThumbnailCallback) {
        // Checks run in order: first that the service is initialised, then that the text is
        // non-blank after trimming. Each failure goes to the callback's onError.
        if (!this.connected) {
            Log.e("AzureTTSService", "TTS 服务未初始化");
            shareThumbnailCallback.onError("TTS 服务未初始化");
        } else if (str == null || str.trim().isEmpty()) {
            Log.w("AzureTTSService", "文本内容为空，跳过合成");
            shareThumbnailCallback.onError("文本内容为空");
        } else {
            // Work runs on the single-thread executor, so syntheses happen one at a time in
            // submission order; MultiTaskRunnable kind 18 receives str2 before str.
            try {
                ((ExecutorService) this.host).execute(new MultiTaskRunnable(this, str2, str, shareThumbnailCallback, 18));
            } catch (RejectedExecutionException e) {
                Log.e("AzureTTSService", "任务被拒绝执行: " + e.getMessage());
                shareThumbnailCallback.onError("任务队列已满");
            }
        }
    }
}
