/*
 * Runs one of many small jobs chosen by taskType. Each job reads its inputs from the four untyped
 * slots owner, text, data and extra, which a constructor filled. Callers build an instance and
 * hand it to a thread, executor or Handler, so the same class does main-thread UI updates
 * (Bluetooth connect results, text views, image views) and background work (chat-completion HTTP
 * calls, speech synthesis, platform user queries, cache writes). Background jobs never touch views
 * directly; they post small result tasks through a main Handler, runOnUiThread or View.post. Each
 * case casts the slots to the types it expects, so a constructor call that does not match taskType
 * fails only as a ClassCastException inside run().
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.microsoft.cognitiveservices.speech.AutoDetectSourceLanguageConfig;
import com.microsoft.cognitiveservices.speech.CancellationReason;
import com.microsoft.cognitiveservices.speech.ResultReason;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisCancellationDetails;
import com.microsoft.cognitiveservices.speech.SpeechSynthesisResult;
import com.microsoft.cognitiveservices.speech.SpeechSynthesizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.microsoft.cognitiveservices.speech.translation.SpeechTranslationConfig;
import com.microsoft.cognitiveservices.speech.translation.TranslationRecognizer;
import com.pelverex.ai.model.DeviceHistoryItem;
import com.pelverex.ai.model.InterpretationMessage;
import com.pelverex.ai.model.InterpretationSessionRecord;
import com.pelverex.ai.model.RobotMatch;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.service.AnalysisResultTask;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.ArticleAiService;
import com.pelverex.ai.service.BleDeviceCallback;
import com.pelverex.ai.service.CallbackDispatchTask;
import com.pelverex.ai.service.CallbackTask;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.DeviceDataNotifier;
import com.pelverex.ai.service.ImageCache;
import com.pelverex.ai.service.ItpnApi;
import com.pelverex.ai.service.ListResultTask;
import com.pelverex.ai.service.MessageTask;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.RoomWebSocketManager;
import com.pelverex.ai.service.ActionClickListener;
import com.pelverex.ai.service.ServiceTask;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.service.StringCallback;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.TextResultCallback;
import com.pelverex.ai.service.TranslationHistoryStore;
import com.pelverex.ai.service.TtsDeviceSession;
import com.pelverex.ai.util.RemoteAiConfig;
import com.pelverex.ai.util.AppUpdateManager;
import com.pelverex.ai.util.HttpUtil;
import com.pelverex.ai.view.TtsWakeTask;
import com.pelverex.ai.view.VoiceCommandView;
import com.pelverex.ai.view.VoiceStateTask;

import app.adapter.OnlineUserAdapter;
import app.dispatch2.MultiCallback;
import app.dispatch.TaskDispatcher;
import events.EventData;
import events.EventKey;
import events.EventSource;
import events.EventTarget;
import app.audio.ui.BitmapDownloadCallback;
import logging.AppLogger;
import L4.ComponentHolder;
import app.receiver.DispatchingReceiver;
import strings.StringUtil;
import com.pelverex.ai.ActionHandler;
import app.wake.support.VisualMemory;
import speech.locale.VoiceLocaleTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable job holder: all five fields are final and set once, so an instance can be handed to
 * another thread without further setup. Running it twice repeats the same job with the same
 * inputs.
 */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Receiver of the job, usually the activity, service or callback whose members the case reads
     * or calls. For task 17 it is an AudioConfig to close, and for task 23 it is the second string
     * passed to the update dialog.
     */
    public final Object owner;

    /**
     * Second slot, mostly a string such as an address, name, prompt or room id. Task 17 uses it
     * for an AutoDetectSourceLanguageConfig, tasks 12 and 14 for a TextView, and task 27 for a
     * Bitmap.
     */
    public final Object text;

    /**
     * Third slot, whose type depends entirely on taskType: for example a BluetoothScoManager in
     * tasks 0, 3 and 6, a boolean flag array in task 24, or an ImageView in tasks 27 and 28.
     */
    public final Object data;

    /**
     * Fourth slot. For task 15 it carries the AlertDialog given to the fifth constructor; for task
     * 24 it is a one-element boolean array that the job writes into.
     */
    public final Object extra;

    /**
     * Selects the branch of run(). Values 0 to 28 have their own cases. Any other value falls to
     * the event-delivery default, which expects an EventSource owner, an EventTarget in data, an
     * EventKey in text and EventData in extra.
     */
    public final int taskType;

    /**
     * General constructor. Here data comes before text, while the next overload takes text second,
     * so the same call shape with swapped arguments fills different slots.
     */
    public MultiTaskRunnable(Object owner, Object data, Object text, Object extra, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.data = data;
        this.text = text;
        this.extra = extra;
    }

    /**
     * Fixed to task 24. data is the flag that reports whether the system TTS started, extra is the
     * flag this job sets when it hands speech to the Azure path, and text is the sentence to
     * speak.
     */
    public MultiTaskRunnable(VoiceCommandView owner, boolean[] data, boolean[] extra, String text) {
        this.taskType = 24;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
        this.text = text;
    }

    /**
     * Same slots as the first constructor, but with text typed as String and placed second, so a
     * String argument in that position resolves to this overload.
     */
    public MultiTaskRunnable(Object owner, String text, Object data, Object extra, int taskType) {
        this.taskType = taskType;
        this.owner = owner;
        this.text = text;
        this.data = data;
        this.extra = extra;
    }

    /**
     * All-string variant where the string to show or send comes first and owner second. Task 23
     * relies on this order and passes its four strings to the update dialog as text, owner, data,
     * extra.
     */
    public MultiTaskRunnable(String text, Object owner, String data, String extra, int taskType) {
        this.taskType = taskType;
        this.text = text;
        this.owner = owner;
        this.data = data;
        this.extra = extra;
    }

    // 第四个字符串参数未被使用
    public MultiTaskRunnable(SpeakCallback owner, String text, String data, String extra, AlertDialog alertDialog) {
        // Fixed to task 15. text is the newly created room id, data is the string forwarded to
        // sendCallInvite, and the dialog goes into extra so the invite step receives it.
        this.taskType = 15;
        this.owner = owner;
        this.text = text;
        this.data = data;
        this.extra = alertDialog;
    }

    @Override
    public final void run() {
        // Each case returns as soon as its work is done, so no case falls through into the next
        // one.
        switch (this.taskType) {
            case 0: {
                ConnectDeviceActivity activity = (ConnectDeviceActivity) owner;
                // Screen-earphone path from the connect screen. It is skipped entirely when the
                // activity is finishing or destroyed, because the calls below show dialogs or
                // navigate on it.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    BluetoothScoManager systemBluetoothManager = (BluetoothScoManager) data;
                    String address = (String) text;
                    // Already-connected shortcut: if the classic link to this address exists, the
                    // audio device is marked ready, HFP is requested and the screen-earphone page
                    // opens. No pending state is recorded.
                    if (ConnectDeviceActivity.isClassicConnected(systemBluetoothManager, address)) {
                        Log.d("ConnectDeviceActivity", "带屏耳机经典蓝牙已连接: " + address);
                        systemBluetoothManager.onAudioDeviceReady(address);
                        systemBluetoothManager.connectHfp(address);
                        activity.navigateToScreenEarphone();
                        return;
                    }
                    Log.d("ConnectDeviceActivity", "带屏耳机开始连接经典蓝牙: " + address);
                    // The pending classic-connection state is cleared before the new values are
                    // written, so fields from an earlier attempt cannot mix with this one. The
                    // start time stored next lets later code measure how long the wait has lasted.
                    activity.resetClassicState();
                    activity.classicActive = true;
                    activity.classicStartTime = System.currentTimeMillis();
                    activity.classicAddress = address;
                    BluetoothDevice device = (BluetoothDevice) extra;
                    activity.classicDevice = device;
                    activity.classicName = activity.getDeviceName(device);
                    // The pending fields above are all written before the dialog appears, so
                    // whatever the dialog triggers already sees this device's address, object and
                    // name.
                    activity.showClassicBluetoothPermissionDialog(systemBluetoothManager, address);
                    return;
                }
                return;
            }
            case 1: {
                // Health-detector connect success, reached through a DeviceConnectHandler whose
                // host is the connect screen. The reconnecting flag and the loading dialog are
                // cleared first, so the screen leaves its busy state before history is recorded
                // and navigation starts.
                ConnectDeviceActivity activity = (ConnectDeviceActivity) ((DeviceConnectHandler) owner).host;
                activity.reconnecting = false;
                activity.dismissLoadingDialog();
                String name = (String) text;
                // Name fallback: an empty name in text is replaced by data. For example, text ""
                // with data "UA-100" stores "UA-100". text must not be null, since isEmpty is
                // called on it.
                if (name.isEmpty()) {
                    name = (String) data;
                }
                String modelName = name;
                long currentTime = System.currentTimeMillis();
                String deviceAddress = (String) extra;
                // The history entry uses the current time, the address from extra and a fixed -50
                // as its second argument. addOrUpdateDevice decides whether an existing entry is
                // replaced.
                DeviceHistoryItem deviceHistoryItem = new DeviceHistoryItem(currentTime, -50, deviceAddress, modelName);
                activity.deviceHistoryManager.addOrUpdateDevice(deviceHistoryItem);
                Toast.makeText(activity, "AI体检智诊仪连接成功", Toast.LENGTH_SHORT).show();
                activity.navigateToUrineAnalyzerActivity();
                return;
            }
            case 2: {
                // Earphone connect result, delivered through a MultiCallback whose secondary field
                // holds the connect screen. data is the MAC reported by the earphone and extra is
                // the BLE device.
                ConnectDeviceActivity activity = (ConnectDeviceActivity) ((MultiCallback) owner).secondary;
                activity.reconnecting = false;
                activity.dismissLoadingDialog();
                String macAddress = (String) data;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) extra;
                // Without a MAC the classic link cannot be targeted. The user sees a toast, and
                // the activity continues its classic-Bluetooth flow with only the device object.
                if (macAddress == null || macAddress.isEmpty()) {
                    Toast.makeText(activity, "获取耳机MAC地址失败", Toast.LENGTH_SHORT).show();
                    activity.startClassicBluetoothFlowBeforeSuccessDialog(bluetoothDevice);
                    return;
                }
                String deviceName = (String) text;
                Log.d("ConnectDeviceActivity", "准备连接耳机经典蓝牙: name=" + deviceName + ", mac=" + macAddress);
                // Without BLUETOOTH_CONNECT permission, all classic-link work is skipped and the
                // success dialog is shown directly, because the manager calls below need that
                // permission.
                if (!activity.hasBluetoothConnectPermission()) {
                    Log.w("ConnectDeviceActivity", "缺少 BLUETOOTH_CONNECT 权限");
                    activity.showConnectSuccessDialog(bluetoothDevice, true);
                    return;
                }
                // The adapter is switched on if it is off, and the connection state is refreshed
                // before connectedDevice is read, so the comparison below uses a fresh value.
                BluetoothScoManager systemBluetoothManager = App.getInstance().getSystemBluetoothManager();
                if (!systemBluetoothManager.adapterEnabled) {
                    systemBluetoothManager.enableBluetooth();
                }
                systemBluetoothManager.refreshConnectionState();
                BluetoothDevice connectedDevice = systemBluetoothManager.connectedDevice;
                if (connectedDevice != null) {
                    String connectedAddress = activity.getDeviceAddress(connectedDevice);
                    // Addresses compare case-insensitively, so "AA:BB:CC:DD:EE:FF" from the
                    // earphone matches "aa:bb:cc:dd:ee:ff" from the system; an empty connected
                    // address never matches. On a match the audio route and the app-wide earphone
                    // flag are set, and no pending state is created.
                    if (!connectedAddress.isEmpty() && macAddress.equalsIgnoreCase(connectedAddress)) {
                        Log.d("ConnectDeviceActivity", "耳机经典蓝牙已连接: " + macAddress);
                        systemBluetoothManager.onAudioDeviceReady(macAddress);
                        App.getInstance().setAiEarphoneAudioReady(true, activity.getDeviceName(bluetoothDevice), macAddress);
                        activity.showConnectSuccessDialog(bluetoothDevice, true);
                        return;
                    }
                }
                // Not linked yet: the same reset-then-record sequence as task 0, except that the
                // stored name is the one reported in text rather than one read from the device.
                activity.resetClassicState();
                activity.classicActive = true;
                activity.classicStartTime = System.currentTimeMillis();
                activity.classicAddress = macAddress;
                activity.classicDevice = bluetoothDevice;
                activity.classicName = deviceName;
                activity.showClassicBluetoothPermissionDialog(systemBluetoothManager, macAddress);
                return;
            }
            case 3: {
                DeviceActivity activity = (DeviceActivity) owner;
                // Same flow as task 0, but for the device screen and its own field names, so each
                // screen writes only its own pending state.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    BluetoothScoManager systemBluetoothManager = (BluetoothScoManager) data;
                    String address = (String) text;
                    if (activity.isClassicConnected(systemBluetoothManager, address)) {
                        Log.d("DeviceActivity", "带屏耳机经典蓝牙已连接: " + address);
                        systemBluetoothManager.onAudioDeviceReady(address);
                        systemBluetoothManager.connectHfp(address);
                        activity.openScreenEarphone();
                        return;
                    }
                    Log.d("DeviceActivity", "带屏耳机开始连接经典蓝牙: " + address);
                    activity.resetPendingState();
                    activity.waitingForClassic = true;
                    activity.classicWaitStart = System.currentTimeMillis();
                    activity.pendingMac = address;
                    BluetoothDevice device = (BluetoothDevice) extra;
                    activity.pendingDevice = device;
                    activity.customName = activity.getDeviceName(device);
                    activity.showClassicPermissionDialog(systemBluetoothManager, address);
                    return;
                }
                return;
            }
            case 4: {
                // Health-detector success on the device screen. It uses the same name fallback and
                // history record as task 1, but shows no toast before opening the detector page.
                DeviceActivity activity = (DeviceActivity) ((DeviceConnectHandler) owner).host;
                activity.connecting = false;
                activity.dismissWaitingDialog();
                String modelName = (String) text;
                if (modelName.isEmpty()) {
                    modelName = (String) data;
                }
                activity.historyManager.addOrUpdateDevice(new DeviceHistoryItem(System.currentTimeMillis(), -50, (String) extra, modelName));
                activity.openHealthDetector();
                return;
            }
            case 5: {
                // Earphone result on the device screen. It mirrors task 2 step for step
                // (permission shortcut, adapter enable, refresh, case-insensitive MAC match),
                // except that the missing-permission branch writes no log line.
                DeviceActivity activity = (DeviceActivity) ((MultiCallback) owner).secondary;
                activity.connecting = false;
                activity.dismissWaitingDialog();
                String macAddress = (String) data;
                BluetoothDevice bluetoothDevice = (BluetoothDevice) extra;
                if (macAddress == null || macAddress.isEmpty()) {
                    Toast.makeText(activity, "获取耳机MAC地址失败", Toast.LENGTH_SHORT).show();
                    activity.onDeviceConnected(bluetoothDevice);
                    return;
                }
                String deviceName = (String) text;
                Log.d("DeviceActivity", "准备连接耳机经典蓝牙: name=" + deviceName + ", mac=" + macAddress);
                if (!activity.hasBluetoothConnectPermission()) {
                    activity.showConnectedDialog(bluetoothDevice, true);
                    return;
                }
                BluetoothScoManager systemBluetoothManager = App.getInstance().getSystemBluetoothManager();
                if (!systemBluetoothManager.adapterEnabled) {
                    systemBluetoothManager.enableBluetooth();
                }
                systemBluetoothManager.refreshConnectionState();
                BluetoothDevice connectedDevice = systemBluetoothManager.connectedDevice;
                if (connectedDevice != null) {
                    String connectedAddress = activity.getDeviceAddress(connectedDevice);
                    if (!connectedAddress.isEmpty() && macAddress.equalsIgnoreCase(connectedAddress)) {
                        Log.d("DeviceActivity", "耳机经典蓝牙已连接: " + macAddress);
                        systemBluetoothManager.onAudioDeviceReady(macAddress);
                        App.getInstance().setAiEarphoneAudioReady(true, activity.getDeviceName(bluetoothDevice), macAddress);
                        activity.showConnectedDialog(bluetoothDevice, true);
                        return;
                    }
                }
                activity.resetPendingState();
                activity.waitingForClassic = true;
                activity.classicWaitStart = System.currentTimeMillis();
                activity.pendingMac = macAddress;
                activity.pendingDevice = bluetoothDevice;
                activity.customName = deviceName;
                activity.showClassicPermissionDialog(systemBluetoothManager, macAddress);
                return;
            }
            case 6: {
                String screenName = (String) text;
                // The selection screen hands the whole screen-earphone decision to a static helper
                // on the activity, passing the manager, name and device from the slots.
                ((DeviceSelectActivity) owner).showScreenEarphoneClassicGuide((BluetoothScoManager) data, screenName, (BluetoothDevice) extra);
                return;
            }
            case 7: {
                // Health-detector success from the device selection screen. It uses the same name
                // fallback as tasks 1 and 4, but fetches the history store and opens the page
                // through static accessors.
                DeviceConnectHandler handler = (DeviceConnectHandler) owner;
                String displayName = (String) text;
                if (displayName.isEmpty()) {
                    displayName = (String) data;
                }
                String modelName = displayName;
                DeviceSelectActivity activity = (DeviceSelectActivity) handler.host;
                String macAddress = (String) extra;
                long currentTime = System.currentTimeMillis();
                DeviceHistoryItem historyItem = new DeviceHistoryItem(currentTime, -50, macAddress, modelName);
                activity.historyStore.addOrUpdateDevice(historyItem);
                Toast.makeText(activity, "AI体检智诊仪连接成功", Toast.LENGTH_SHORT).show();
                activity.navigateToUrineAnalyzerActivity();
                return;
            }
            case 8: {
                // Result from the DispatchingReceiver (kind 5) whose target is the dialogue
                // translation screen. Source text and translation are each shown when non-empty.
                // Only results whose type is exactly "translation" are stored in history and
                // passed on to enqueueSpeech.
                DispatchingReceiver receiver = (DispatchingReceiver) owner;
                String sourceText = (String) text;
                String translatedText = (String) data;
                String resultType = (String) extra;
                if (sourceText != null && !sourceText.isEmpty()) {
                    ((DialogueTranslationActivity) receiver.target).sourceTextView.setText(sourceText);
                }
                if (translatedText != null && !translatedText.isEmpty()) {
                    ((DialogueTranslationActivity) receiver.target).targetTextView.setText(translatedText);
                    if ("translation".equals(resultType)) {
                        DialogueTranslationActivity translationActivity = (DialogueTranslationActivity) receiver.target;
                        // Storing requires a store, a non-blank source and a non-blank
                        // translation, so whitespace-only text such as "  " is shown but never
                        // saved. The output language's display name is computed once here from
                        // the target language.
                        if (translationActivity.historyStore != null && sourceText != null && !sourceText.trim().isEmpty() && !translatedText.trim().isEmpty()) {
                            String cn = DialogueTranslationActivity.localeDisplayName(translationActivity.targetLanguage);
                            TranslationHistoryStore store = translationActivity.historyStore;
                            TranslationHistoryItem historyItem = new TranslationHistoryItem(System.currentTimeMillis(), sourceText, translatedText, translationActivity.deviceKind, translationActivity.sourceLanguage, translationActivity.targetLanguage, cn);
                            // The lock keeps the load, modify and save of one update together.
                            // Among callers that lock this store, two results cannot read the same
                            // list and overwrite each other's insertion.
                            synchronized (store) {
                                if (historyItem.getSourceText() != null && !historyItem.getSourceText().trim().isEmpty() && historyItem.getTranslatedText() != null && !historyItem.getTranslatedText().trim().isEmpty()) {
                                    int targetBleType = historyItem.getDeviceKind();
                                    List<TranslationHistoryItem> list = store.loadHistory();
                                    TranslationHistoryItem matchedItem = null;
                                    // Only the first entry with the same device type, in stored
                                    // order, is considered for merging. Later entries are never
                                    // compared, even if they are identical.
                                    for (TranslationHistoryItem item : list) {
                                        if (item.getDeviceKind() == targetBleType) {
                                            matchedItem = item;
                                            break;
                                        }
                                    }
                                    boolean merged = false;
                                    if (matchedItem != null) {
                                        boolean sameText;
                                        if (matchedItem.getSourceText() == null) {
                                            sameText = historyItem.getSourceText() == null;
                                        } else {
                                            sameText = matchedItem.getSourceText().equals(historyItem.getSourceText());
                                        }
                                        boolean sameTranslation;
                                        if (matchedItem.getTranslatedText() == null) {
                                            sameTranslation = historyItem.getTranslatedText() == null;
                                        } else {
                                            sameTranslation = matchedItem.getTranslatedText().equals(historyItem.getTranslatedText());
                                        }
                                        // Duplicate suppression: the same source, the same
                                        // translation and timestamps at most 5000 ms apart only
                                        // refresh the stored timestamp. For example, an entry
                                        // stored at 10000 and a new one at 14000 are 4000 apart
                                        // and merge; a new one at 15001 is inserted instead.
                                        if (sameText && sameTranslation && Math.abs(matchedItem.getCreatedAt() - historyItem.getCreatedAt()) <= 5000) {
                                            matchedItem.setCreatedAt(historyItem.getCreatedAt());
                                            merged = true;
                                            store.saveHistory(list);
                                        }
                                    }
                                    // New entries go to the front, so the list stays newest first.
                                    // Above 200 entries only the first 200 are kept: 200 stored
                                    // plus one new gives 201, and the last is dropped. The sublist
                                    // is copied into a new ArrayList, so the saved list stands
                                    // apart from the longer one.
                                    if (!merged) {
                                        list.add(0, historyItem);
                                        if (list.size() > 200) {
                                            list = new ArrayList<>(list.subList(0, 200));
                                        }
                                        store.saveHistory(list);
                                    }
                                }
                            }
                            // The history view is refreshed outside the lock, and only when the
                            // storing branch ran. enqueueSpeech is still called for
                            // translation results that were not stored.
                            translationActivity.refreshHistory();
                        }
                        DialogueTranslationActivity.enqueueSpeech((DialogueTranslationActivity) receiver.target, translatedText);
                    }
                }
                return;
            }
            case 9: {
                InstructionListActivity activity = ((InstructionDetailCallback) owner).activity;
                // The loading spinner is hidden and the title set before the WebView check, so the
                // title appears even when the detail cannot be shown.
                activity.progressLoading.setVisibility(View.GONE);
                InstructionListActivity.InstructionItem item = (InstructionListActivity.InstructionItem) data;
                activity.tvTitle.setText(item.getName());
                activity.rvInstructionList.setVisibility(View.GONE);
                // Without a usable WebView, the screen returns to the list view and shows a toast,
                // leaving the detail hidden.
                if (!activity.isWebViewAvailable()) {
                    activity.webDetail.setVisibility(View.GONE);
                    activity.rvInstructionList.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, "当前设备不支持查看说明书详情", Toast.LENGTH_LONG).show();
                    return;
                }
                activity.webDetail.setVisibility(View.VISIBLE);
                // HTML is prepared in order: the top video comes from text, then the raw HTML from
                // extra is unescaped, its video tags are converted, and it is wrapped with the
                // title into the page. Image URLs are collected from the converted HTML for
                // preloading.
                String videoUrl = (String) text;
                activity.setupTopVideo(videoUrl);
                String rawHtml = (String) extra;
                rawHtml = activity.decodeHtmlEntities(rawHtml);
                String html = activity.convertVideoImgToVideo(rawHtml);
                String optimizedHtml5 = activity.wrapHtmlContent(item.getName(), html);
                List<String> imgUrls = activity.extractImageUrls(html);
                if (!imgUrls.isEmpty()) {
                    activity.preloadImages(imgUrls);
                }
                try {
                    // The page is loaded with a fixed base URL, so relative resource paths resolve
                    // against it. If loading throws, the video player is freed and every detail
                    // view is reset, so the list shows again.
                    activity.webDetail.loadDataWithBaseURL("https://www.vendor.example/", optimizedHtml5, "text/html", "UTF-8", null);
                    return;
                } catch (Exception e) {
                    Log.e("InstructionList", "WebView加载详情失败: " + e.getMessage(), e);
                    activity.releaseVideoPlayer();
                    activity.flVideoTop.setVisibility(View.GONE);
                    activity.setWebDetailTopMargin(false);
                    activity.webDetail.setVisibility(View.GONE);
                    activity.rvInstructionList.setVisibility(View.VISIBLE);
                    Toast.makeText(activity, "详情加载失败，请检查系统WebView", Toast.LENGTH_LONG).show();
                    return;
                }
            }
            case 10:
                // Image recognition HTTP result, passed straight to a static method on
                // MainActivity with the three strings in text, data, extra order.
                MainActivity.invokeDownloadImageRecognitionOriginal((MainActivity) owner, (String) text, (String) data, (String) extra);
                return;
            case 11: {
                MainActivity activity = (MainActivity) ((ComponentHolder) owner).quaternary;
                // Updates the model download dialog only while it is still showing. The text view
                // in data shows the failure reason from text, and the progress bar in extra
                // switches to indeterminate.
                if (MainActivity.getModelDownloadDialog(activity) == null || !MainActivity.getModelDownloadDialog(activity).isShowing()) return;
                String errorMsg = "下载失败：" + (String) text + "，30秒后自动重试";
                ((TextView) data).setText(errorMsg);
                ((ProgressBar) extra).setIndeterminate(true);
                return;
            }
            case 12: {
                // Online-user refresh for the interpretation screen. The lookup and filtering run
                // on the current thread, and only the finished list is handed to the UI thread.
                OnlineUserAdapter adapter = (OnlineUserAdapter) data;
                TextView countTv = (TextView) text;
                View emptyView = (View) extra;
                SimultaneousInterpretationActivity activity = (SimultaneousInterpretationActivity) owner;
                try {
                    App app = App.getInstance();
                    String onlinePeopleJson = app.getItsid();
                    ArrayList onlineUsers = HexUtil.fetchOnlineUsers(onlinePeopleJson);
                    // The caller's own entry is recognised by "user_" followed by the device
                    // token; token "abc" gives "user_abc". Entries with a null userId are dropped
                    // as well.
                    String currentUserToken = "user_" + app.getDeviceToken();
                    ArrayList filteredUsers = new ArrayList<>();
                    for (Map user : (ArrayList<Map>) onlineUsers) {
                        String userId = (String) user.get("userId");
                        if (userId != null && !userId.equals(currentUserToken)) filteredUsers.add(user);
                    }
                    // Success and failure are both posted with runOnUiThread, because the adapter,
                    // count view and empty view are UI objects. The numbers 4 and 11 select the
                    // branch inside those runnables.
                    activity.runOnUiThread(new ActionRunnable2(activity, adapter, filteredUsers, countTv, emptyView, 4));
                } catch (Exception e) {
                    activity.runOnUiThread(new DispatchRunnable(11, activity, e, emptyView));
                }
                return;
            }
            case 13: {
                // Real-time recognition callback for the interpretation screen. The status in
                // extra picks the action: "ongoing" or "completed" update the source line,
                // "translation" records and forwards the sentence, and any other status is only
                // logged.
                RoomEventListener listener = (RoomEventListener) owner;
                AppLogger.appendAndLog(new StringBuilder("收到实时结果: text=").append((String) text).append(", translation=").append((String) data).append(", status="), (String) extra, "SimultaneousInterpretationActivity");
                SimultaneousInterpretationActivity ac = listener.activity;
                // A room connection requires a client object, its connected flag and a room id.
                // This value is computed once and reused below; a disconnect after this point is
                // caught only by the second check before sending.
                boolean hasRoomConnection = ac.webSocketClient != null && ac.webSocketClient.connected && ac.roomId != null;
                Log.d("SimultaneousInterpretationActivity", "房间连接状态检查 - roomWebSocketManager: " + (ac.webSocketClient != null) + ", isConnected: " + (ac.webSocketClient != null ? (Object) Boolean.valueOf(ac.webSocketClient.connected) : "null") + ", currentRoomId: " + ac.roomId + ", hasRoomConnection: " + hasRoomConnection);
                String status = (String) extra;
                if ("ongoing".equals(status) || "completed".equals(status)) {
                    String realtimeText = (String) text;
                    if (!realtimeText.isEmpty()) {
                        ac.sourceText.setText(realtimeText);
                        Log.d("SimultaneousInterpretationActivity", "实时识别内容已更新: " + realtimeText);
                    }
                    Log.d("SimultaneousInterpretationActivity", "转写结果仅用于本地显示，不发送到房间");
                }
                if ("translation".equals(status)) {
                    String translation = (String) data;
                    Log.d("SimultaneousInterpretationActivity", "自己的翻译结果: " + translation);
                    // Translation results still read the recognised text from text. An empty text
                    // skips the on-screen history, but the session record and the room send below
                    // still run.
                    String myText = (String) text;
                    if (!myText.isEmpty() && ac.hintText != null) {
                        String currentContent = ac.hintText.getText().toString();
                        // Each line is prefixed with the local time in HH:mm:ss, giving for
                        // example "[14:03:21] 我: 你好".
                        String timestamp = new SimpleDateFormat("HH:mm:ss").format(new Date());
                        String newEntry = "[" + timestamp + "] 我: " + myText;
                        String updatedContent = currentContent.isEmpty() ? newEntry : StringUtil.concat(currentContent, "\n", newEntry);
                        String[] messageLines = updatedContent.split("\\n");
                        // Only the last 10 lines are kept. With 12 lines the loop runs i from 2 to
                        // 11, so the two oldest disappear. trim removes the builder's trailing
                        // newline.
                        if (messageLines.length > 10) {
                            StringBuilder trimmedBuilder = new StringBuilder();
                            for (int i = messageLines.length - 10; i < messageLines.length; i++) {
                                if (i >= 0) trimmedBuilder.append(messageLines[i]).append("\n");
                            }
                            updatedContent = trimmedBuilder.toString().trim();
                        }
                        ac.hintText.setText(updatedContent);
                        // A status runnable is queued on the hint view's thread, so it runs after
                        // this setText has been applied.
                        ac.hintText.post(new SpeechStateTask(listener, 2));
                    }

                    // Every translated sentence is appended to the open session record with role
                    // "self" and source "realtime". The task id stored is the activity's
                    // previousRoomId, which may be null.
                    InterpretationSessionRecord sessionRecord = ac.sessionRecord;
                    if (sessionRecord != null) {
                        String sessionRoomId = ac.roomId;
                        String sessionTaskId = ac.previousRoomId;
                        InterpretationMessage record = new InterpretationMessage();
                        record.roomId = sessionRoomId;
                        record.taskId = sessionTaskId;
                        record.speakerRole = "self";
                        record.originalText = myText;
                        record.translatedText = translation;
                        record.source = "realtime";
                        sessionRecord.messages.add(record);
                    }

                    if (hasRoomConnection) {
                        String currentTaskId = ac.previousRoomId;
                        boolean isTaskIdNull = currentTaskId == null;
                        // A missing task id gets a time-based value such as "task_1700000000000",
                        // which appears in the send log line.
                        if (isTaskIdNull) currentTaskId = "task_" + System.currentTimeMillis();
                        StringBuilder sendLog = new StringBuilder("准备发送翻译结果到房间WSS - 房间ID: ");
                        androidx.recyclerview.widget.TextHelpers.r(sendLog, ac.roomId, ", 任务ID: ", currentTaskId, ", 翻译: ");
                        AppLogger.appendAndLog(sendLog, translation, "SimultaneousInterpretationActivity");
                        boolean isRoomConnected = (ac.webSocketClient != null && ac.webSocketClient.connected);
                        Log.d("SimultaneousInterpretationActivity", "房间WSS连接状态: " + (isRoomConnected ? "已连接" : "未连接"));
                        if (isRoomConnected) {
                            RoomWebSocketManager roomWs = ac.webSocketClient;
                            String targetRoomId = ac.roomId;
                            String targetLang = ac.targetLang;
                            // Sending requires the manager, its connected flag and a live socket.
                            // The content falls back to the recognised text when the translation
                            // is empty, and targetLanguage is added only when it is set.
                            if (roomWs != null && roomWs.connected && roomWs.webSocket != null) {
                                try {
                                    JSONObject chatMsg = new JSONObject();
                                    chatMsg.put("type", "chat");
                                    chatMsg.put("roomId", targetRoomId);
                                    chatMsg.put("fromUserId", roomWs.userId);
                                    String contentToSend = !translation.isEmpty() ? translation : myText;
                                    chatMsg.put("content", contentToSend);
                                    if (targetLang != null && !targetLang.isEmpty()) chatMsg.put("targetLanguage", targetLang);
                                    chatMsg.put("timestamp", System.currentTimeMillis());
                                    String chatJson = chatMsg.toString();
                                    // send returns false when the message could not be queued, and
                                    // that case is logged. The confirmation log after this block
                                    // is written either way.
                                    if (roomWs.webSocket.send(chatJson)) {
                                        Log.d("RoomWebSocketManager", "转写结果已发送到房间: " + chatJson);
                                    } else {
                                        Log.e("RoomWebSocketManager", "发送转写结果失败");
                                    }
                                } catch (JSONException e) {
                                    Log.e("RoomWebSocketManager", "构建转写消息失败", e);
                                }
                            } else {
                                Log.w("RoomWebSocketManager", "WebSocket未连接，无法发送消息");
                            }
                            Log.d("SimultaneousInterpretationActivity", "翻译结果已发送到房间WSS");
                        } else {
                            Log.e("SimultaneousInterpretationActivity", "房间WSS未连接，无法发送翻译结果");
                        }
                    } else {
                        Log.w("SimultaneousInterpretationActivity", "没有有效的房间连接，翻译结果不会发送到房间");
                    }
                }
                return;
            }
            case 14: {
                // Online-user refresh for the two-person call screen. It follows task 12, except
                // that the own id comes from the online manager when one exists (falling back to
                // "user_" plus the device token) and every entry is logged before filtering.
                OnlineUserAdapter adapter = (OnlineUserAdapter) data;
                TextView countTv = (TextView) text;
                View emptyView = (View) extra;
                SpeakDoubleActivity activity = (SpeakDoubleActivity) owner;
                try {
                    App app = App.getInstance();
                    String onlinePeopleJson = app.getItsid();
                    ArrayList onlineUsers = HexUtil.fetchOnlineUsers(onlinePeopleJson);
                    String currentUserToken;
                    if (activity.userOnlineManager != null) currentUserToken = activity.userOnlineManager.userId;
                    else currentUserToken = "user_" + app.getDeviceToken();
                    ArrayList filteredUsers = new ArrayList<>();
                    for (Map user : (ArrayList<Map>) onlineUsers) {
                        String userId = (String) user.get("userId");
                        String deviceToken = (String) user.get("deviceToken");
                        Boolean isOnline = (Boolean) user.get("online");
                        Log.d("SpeakDouble", "在线好友: userId=" + userId + ", deviceToken=" + deviceToken + ", online=" + isOnline);
                        if (userId == null || userId.equals(currentUserToken)) continue;
                        filteredUsers.add(user);
                    }
                    Log.d("SpeakDouble", "过滤后在线好友数量: " + filteredUsers.size());
                    activity.runOnUiThread(new ActionRunnable2(activity, adapter, filteredUsers, countTv, emptyView, 5));
                } catch (Exception e) {
                    activity.runOnUiThread(new DispatchRunnable(15, activity, e, emptyView));
                }
                return;
            }
            case 15: {
                // Voice room created. The room id is stored before connecting and subscribing, and
                // the invite is sent last, after the room socket and subscription calls.
                SpeakDoubleActivity activity = ((SpeakCallback) owner).activity;
                String newRoomId = (String) text;
                activity.roomId = newRoomId;
                Log.d("SpeakDoubleActivity", "语音房间创建成功: " + newRoomId);
                activity.connectRoomWebSocket();
                activity.subscribeRoom(newRoomId);
                activity.sendCallInvite((String) data, (AlertDialog) extra);
                return;
            }
            case 16:
                analyzeText();
                return;
            case 17: {
                // Releases Speech SDK translation objects. Each is closed in its own try, so a
                // failure in one does not skip the rest. Only a failure closing the recognizer is
                // logged, and null slots are skipped.
                AudioConfig audioConfig = (AudioConfig) owner;
                if (audioConfig != null) {
                    try {
                        audioConfig.close();
                    } catch (Exception e2) {
                    }
                }
                SpeechTranslationConfig translationConfig = (SpeechTranslationConfig) data;
                if (translationConfig != null) {
                    try {
                        translationConfig.close();
                    } catch (Exception e3) {
                    }
                }
                AutoDetectSourceLanguageConfig autoDetectConfig = (AutoDetectSourceLanguageConfig) text;
                if (autoDetectConfig != null) {
                    try {
                        autoDetectConfig.close();
                    } catch (Exception e4) {
                    }
                }
                TranslationRecognizer translationRecognizer = (TranslationRecognizer) extra;
                if (translationRecognizer != null) {
                    try {
                        translationRecognizer.close();
                    } catch (Exception e5) {
                        androidx.recyclerview.widget.TextHelpers.m(e5, new StringBuilder("后台关闭翻译识别器失败: "), "AzureSpeechTranslation");
                    }
                }
                Log.d("AzureSpeechTranslation", "翻译 SDK 后台清理完成");
                return;
            }
            case 18:
                synthesizeSpeech();
                return;
            case 19:
                generateMindmap();
                return;
            case 20: {
                // Writes a downloaded bitmap to the disk cache as a JPEG at quality 80. The file
                // name is built by a helper from imageFileName and ".jpg", and the URL in extra is
                // used only in the log line.
                String imageFileName = (String) text;
                Bitmap imageToCache = (Bitmap) data;
                String imageUrl = (String) extra;
                ImageCache imageCache = (ImageCache) owner;
                try {
                    File cacheDir = imageCache.diskCacheDir;
                    String imageCacheFileName = com.baidu.mapapi.map.f_2.j(imageFileName, ".jpg");
                    File cacheFile = new File(cacheDir, imageCacheFileName);
                    FileOutputStream fos = new FileOutputStream(cacheFile);
                    imageToCache.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                    fos.flush();
                    fos.close();
                    Log.d("ImageCacheManager", "图片已保存到缓存: " + imageUrl);
                } catch (IOException e6) {
                    com.baidu.mapapi.map.f_2.s(e6, new StringBuilder("保存图片到磁盘缓存失败: "), "ImageCacheManager");
                }
                return;
            }
            case 21:
                queryPlatformUsers();
                return;
            case 22: {
                // BLE notification forwarded unchanged to the callback of the notifier's manager:
                // the string in text, data, and the raw bytes from extra.
                BleDeviceCallback notifier2 = ((DeviceDataNotifier) owner).manager.callback;
                byte[] notificationData = (byte[]) extra;
                notifier2.onDataReceived((String) text, data, notificationData);
                return;
            }
            case 23:
                // Opens the update dialog over the current top activity, passing the four strings
                // as text, owner, data, extra.
                AppUpdateManager.showUpdate(AppUpdateManager.getActivity(), (String) text, (String) owner, (String) data, (String) extra);
                return;
            case 24: {
                VoiceCommandView activity = (VoiceCommandView) owner;
                // Speech fallback. If the flag in data still says the system TTS has not started,
                // that engine is stopped, the flag in extra is set to show the fallback took over,
                // and the sentence is spoken through the Azure path. If it did start, nothing
                // happens.
                if (!((boolean[]) data)[0]) {
                    Log.w("DraggableComponent", "录像/录音反馈系统TTS未在800ms内启动，切换Azure");
                    try {
                        if (activity.tts != null) {
                            activity.tts.stop();
                        }
                    } catch (Exception e7) {
                    }
                    ((boolean[]) extra)[0] = true;
                    activity.speakWithAzure((String) text);
                }
                return;
            }
            case 25:
                sendVisualChat();
                return;
            case 26:
                resolveVisualIntent();
                return;
            case 27:
                showDeviceImage();
                return;
            case 28: {
                ImageView imageView2 = (ImageView) data;
                Object targetImageTag = imageView2.getTag();
                String requestedTag = (String) text;
                // 仅当 ImageView 的标签仍与请求的标签一致时才更新图片
                if (requestedTag != null && requestedTag.equals(targetImageTag)) {
                    Bitmap bitmap3 = (Bitmap) extra;
                    imageView2.setImageBitmap(bitmap3);
                }
                return;
            }
            default: {
                // Generic event delivery for every other task type: the source's index, the key in
                // text and the payload in extra are passed to the target held in data.
                int index = ((EventSource) owner).index;
                Object target = data;
                EventData eventData = (EventData) extra;
                ((EventTarget) target).deliver(index, (EventKey) text, eventData);
                return;
            }
        }
    }

    /**
     * 调用 AI 大模型分析文本
     */
    private final void analyzeText() {
        // Sends the system prompt and user message as a two-message chat-completion request. The
        // cleaned answer goes to the callback through the service's main handler with code 1;
        // every failure goes through postError.
        String systemPrompt = (String) text;
        String userMessage = (String) data;
        StringCallback callback = (StringCallback) extra;
        ArticleAiService articleAiService = (ArticleAiService) owner;
        HttpURLConnection conn = null;
        try {
            JSONArray messages = new JSONArray();
            JSONObject systemMsg = new JSONObject();
            systemMsg.put("role", "system");
            systemMsg.put("content", systemPrompt);
            messages.put(systemMsg);
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            userMsg.put("content", userMessage);
            messages.put(userMsg);

            JSONObject requestBody = new JSONObject();
            String modelName = RemoteAiConfig.getArkTextEndpoint();
            requestBody.put("model", modelName);
            requestBody.put("messages", messages);
            // Request limits: up to 4096 output tokens at temperature 0.3.
            requestBody.put("max_tokens", 4096);
            requestBody.put("temperature", 0.3);

            long currentTime = System.currentTimeMillis();
            // The logged prompt length is the sum of both strings, for example 200 + 3000 = 3200
            // characters.
            Log.d("AiTextAnalysisService", "开始调用大模型: " + modelName + ", prompt长度=" + (systemPrompt.length() + userMessage.length()));
            URL url = new URL(RemoteAiConfig.getArkBaseUrl().concat("/api/v3/chat/completions"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Connect timeout 30 s and read timeout 120 s; either timeout surfaces as an exception
            // and ends in the catch block.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer YOUR_ARK_API_KEY");

            byte[] bodyBytes = requestBody.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            // 2xx responses are read from the input stream and all others from the error stream.
            // The error stream may be null, in which case the body is an empty string.
            InputStream inputStream = responseCode >= 200 && responseCode < 300 ?
                    conn.getInputStream() : conn.getErrorStream();
            String responseBody = inputStream != null ? ArticleAiService.readStream(inputStream) : "";
            if (inputStream != null) inputStream.close();

            // Duration in seconds, for example 2500 ms gives 2.5.
            double duration = (double) (System.currentTimeMillis() - currentTime) / 1000.0;
            Log.d("AiTextAnalysisService", "大模型响应: HTTP " + responseCode + ", 耗时 " + duration + "s");
            if (responseCode >= 200 && responseCode < 300) {
                String rawContent = ArticleAiService.parseContent(responseBody);
                if (TextUtils.isEmpty(rawContent)) {
                    // When no content can be extracted, at most the first 300 characters of the
                    // raw body are logged, so large responses do not flood the log.
                    Log.w("AiTextAnalysisService", "extractContent返回空, raw=" + responseBody.substring(0, Math.min(300, responseBody.length())));
                    articleAiService.postError("AI未返回有效内容", callback);
                } else {
                    String finalResult = rawContent.trim();
                    if (!TextUtils.isEmpty(finalResult)) {
                        // 去掉结尾的“（全文约N字）”字数说明
                        finalResult = finalResult.replaceAll("[\\s\\r\\n]*[\\(\\（]?[\\s\\r\\n]*全文约[\\s\\r\\n]*\\d+[\\s\\r\\n]*字[\\s\\r\\n]*[\\)\\）]?[\\s\\r\\n]*$", "");
                        finalResult = finalResult.trim();
                    }
                    Log.d("AiTextAnalysisService", "大模型输出成功, 长度=" + finalResult.length());
                    articleAiService.mainHandler.post(new AnalysisResultTask(callback, finalResult, 1));
                }
            } else {
                String errorMessage = ArticleAiService.parseError(responseBody);
                articleAiService.postError("AI错误(HTTP " + responseCode + "): " + errorMessage, callback);
            }
        } catch (Exception e) {
            Log.e("AiTextAnalysisService", "analyzeText error: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
            try {
                // After an exception, the error stream is read once more, only for logging. Any
                // failure there is ignored, so postError still runs.
                if (conn != null && conn.getErrorStream() != null) {
                    Log.e("AiTextAnalysisService", "错误响应体: " + ArticleAiService.readStream(conn.getErrorStream()));
                }
            } catch (Exception ignored) {
            }
            articleAiService.postError("文本分析失败: " + e.getMessage(), callback);
        } finally {
            // 无论成功与否都断开连接
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 使用 Azure TTS 合成语音
     */
    private final void synthesizeSpeech() {
        // Synthesises speech with the Speech SDK and returns the raw audio bytes through the
        // callback. The voice is chosen from the locale table by language code, with
        // "zh-CN-XiaoxiaoNeural" when no row matches.
        String textToSpeak = (String) data;
        ShareThumbnailCallback callback = (ShareThumbnailCallback) extra;
        TtsDeviceSession service = (TtsDeviceSession) owner;
        try {
            String[][] locales = VoiceLocaleTable.locales;
            String langCode = (String) text;
            String voiceName = "zh-CN-XiaoxiaoNeural";
            // Scans exactly 87 rows, so the table must have at least that many. Column 0 holds the
            // language code and column 4 the voice name; the first row whose code equals langCode
            // supplies the voice.
            for (int i = 0; i < 87; i++) {
                String[] config = locales[i];
                if (config[0].equals(langCode)) {
                    voiceName = config[4];
                    break;
                }
            }
            // The session's shared SpeechConfig is changed in place, so the chosen voice remains
            // set on it after this job.
            SpeechConfig speechConfig = (SpeechConfig) service.payload;
            speechConfig.setSpeechSynthesisVoiceName(voiceName);
            Log.d("AzureTTSService", "使用语音: " + voiceName + ", 语言代码: " + langCode);
            // With a null audio config the audio is kept in the result instead of being played,
            // which is why getAudioData can return it to the caller.
            SpeechSynthesizer synthesizer = new SpeechSynthesizer(speechConfig, null);
            Future<SpeechSynthesisResult> result = synthesizer.SpeakTextAsync(textToSpeak);
            // Blocks this thread until synthesis finishes, so this job belongs off the main
            // thread.
            SpeechSynthesisResult speechSynthesisResult = result.get();
            if (speechSynthesisResult.getReason() == ResultReason.SynthesizingAudioCompleted) {
                byte[] audioData = speechSynthesisResult.getAudioData();
                Log.d("AzureTTSService", "语音合成成功，音频大小: " + audioData.length + " 字节");
                callback.onThumbnailReady(audioData);
            } else {
                String errorMsg;
                // A cancelled result reports the cancellation reason, with error details appended
                // only when the reason is Error. Any other non-completed result is reported by its
                // reason name.
                if (speechSynthesisResult.getReason() == ResultReason.Canceled) {
                    SpeechSynthesisCancellationDetails cancellationDetails = SpeechSynthesisCancellationDetails.fromResult(speechSynthesisResult);
                    errorMsg = "语音合成被取消: " + cancellationDetails.getReason();
                    if (cancellationDetails.getReason() == CancellationReason.Error) {
                        errorMsg = errorMsg + ", 错误详情: " + cancellationDetails.getErrorDetails();
                    }
                    Log.e("AzureTTSService", errorMsg);
                } else {
                    errorMsg = "语音合成失败: " + speechSynthesisResult.getReason();
                    Log.e("AzureTTSService", errorMsg);
                }
                callback.onError(errorMsg);

            }
            synthesizer.close();

        } catch (Exception e) {
            // The error text combines a fixed prefix with the exception message and is delivered
            // to the callback on this worker thread.
            String errorMsg = com.baidu.mapapi.map.f_2.l(e, new StringBuilder("语音合成异常: "), "AzureTTSService", "语音合成异常: ").append(e.getMessage()).toString();
            callback.onError(errorMsg);
        }
    }

    /**
     * 根据转写内容生成思维导图
     */
    private final void generateMindmap() {
        // Asks the chat-completion endpoint for a mind map built from a transcript and delivers
        // only the extracted JSON array text. Failures go through postResult.
        String systemPrompt = (String) text;
        String content = (String) data;
        TextResultCallback callback = (TextResultCallback) extra;
        TaskDispatcher dispatcher = (TaskDispatcher) owner;
        HttpURLConnection conn = null;
        try {
            JSONArray messages = new JSONArray();
            JSONObject systemMsg = new JSONObject();
            systemMsg.put("role", "system");
            systemMsg.put("content", systemPrompt);
            messages.put(systemMsg);
            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            // Inside the user message, the transcript follows a fixed instruction and a blank
            // line; the system prompt comes from text.
            userMsg.put("content", "请根据以下会议/对话转写内容生成思维导图：\n\n" + content);
            messages.put(userMsg);

            JSONObject requestBody = new JSONObject();
            String modelName = RemoteAiConfig.getArkTextEndpoint();
            requestBody.put("model", modelName);
            requestBody.put("messages", messages);
            requestBody.put("max_tokens", 4096);
            // Same 4096-token limit as text analysis, with temperature 0.2.
            requestBody.put("temperature", 0.2f);

            Log.d("DoubaoMindmapService", "DeepSeek 思维导图请求，原文长度: " + content.length());
            URL url = new URL(RemoteAiConfig.getArkBaseUrl().concat("/api/v3/chat/completions"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(120000);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer YOUR_ARK_API_KEY");

            byte[] bodyBytes = requestBody.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bodyBytes);
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            InputStream inputStream = responseCode >= 200 && responseCode < 300 ?
                    conn.getInputStream() : conn.getErrorStream();
            String responseBody = inputStream != null ? TaskDispatcher.readAll(inputStream) : "";
            if (inputStream != null) inputStream.close();

            Log.d("DoubaoMindmapService", "DeepSeek 响应: HTTP " + responseCode + ", 长度: " + (responseBody != null ? responseBody.length() : 0));
            if (responseCode >= 200 && responseCode < 300) {
                String rawContent = TaskDispatcher.parseChoiceContent(responseBody);
                if (TextUtils.isEmpty(rawContent)) {
                    Log.e("DoubaoMindmapService", "DeepSeek 返回 content 为空");
                    dispatcher.postResult("API未返回有效内容", callback);
                } else {
                    // The model output may contain text around the JSON. An empty result from
                    // extractJsonArray is treated as a format failure, and up to 300 characters of
                    // the raw output are logged.
                    String jsonOnly = TaskDispatcher.extractJsonArray(rawContent);
                    if (TextUtils.isEmpty(jsonOnly)) {
                        Log.e("DoubaoMindmapService", "JSON校验失败, 原始输出前300字符: " + rawContent.substring(0, Math.min(300, rawContent.length())));
                        dispatcher.postResult("思维导图JSON格式校验失败", callback);
                    } else {
                        // Every whitespace run is removed before delivery, so [ {"a": 1} ] becomes
                        // [{"a":1}]. The result is posted to the dispatcher's Handler with code 1.
                        String compressed = jsonOnly.replaceAll("\\s+", "");
                        Log.d("DoubaoMindmapService", "DeepSeek 思维导图成功，压缩后长度: " + compressed.length());
                        ((Handler) dispatcher.target).post(new CallbackDispatchTask(callback, compressed, 1));
                    }
                }
            } else {
                String errorMessage = TaskDispatcher.parseErrorMessage(responseBody);
                dispatcher.postResult("API错误 (HTTP " + responseCode + "): " + errorMessage, callback);
            }
        } catch (Exception e) {
            Log.e("DoubaoMindmapService", "生成思维导图异常: " + e.getClass().getSimpleName() + " - " + e.getMessage(), e);
            try {
                if (conn != null && conn.getErrorStream() != null) {
                    Log.e("DoubaoMindmapService", "错误响应体: " + TaskDispatcher.readAll(conn.getErrorStream()));
                }
            } catch (Exception ignored) {
            }
            dispatcher.postResult("生成思维导图失败: " + e.getMessage(), callback);
        } finally {
            // 无论成功与否都断开连接
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * 查询平台用户，筛选出性别匹配的候选对象（最多 20 个）
     */
    private final void queryPlatformUsers() {
        // Queries the platform with the string in text and turns the reply into at most 20
        // RobotMatch entries of the requested gender, excluding the caller's own id. Every outcome
        // is posted to ItpnApi's main handler.
        String query = (String) text;
        androidx.appcompat.widget.MatchListCallback callback = (androidx.appcompat.widget.MatchListCallback) owner;
        String selfUserId = (String) data;
        String gender = (String) extra;
        Handler mainHandler = ItpnApi.mainHandler;
        String body;
        try {
            // A request failure ends the job at once with a message built from the exception. An
            // empty body is reported separately with a CallbackTask and is not parsed.
            body = HttpUtil.request(query);
        } catch (Exception e) {
            String errorMsg = StringUtil.withMessage(e, new StringBuilder("平台查询失败: "));
            mainHandler.post(new MessageTask(callback, errorMsg, 0));
            return;
        }
        if (TextUtils.isEmpty(body)) {
            mainHandler.post(new CallbackTask(callback, 1));
            return;
        }
        try {
            JSONObject response = new JSONObject(body);
            // Success means code "0" as a string. Any other value, including a missing code,
            // reports desc, or the whole body when desc is absent.
            if (!"0".equals(response.optString("code", ""))) {
                String errorMsg = "平台查询失败: " + response.optString("desc", body);
                mainHandler.post(new MessageTask(callback, errorMsg, 1));
                return;
            }
            List<RobotMatch> matches = new ArrayList<>();
            JSONArray users = response.optJSONArray("data");
            if (users != null) {
                // Stops once 20 matches are collected, even if later entries would qualify.
                // Non-object entries, empty ids and the caller's own id are skipped.
                for (int i = 0; i < users.length() && matches.size() < 20; i++) {
                    JSONObject user = users.optJSONObject(i);
                    if (user == null) {
                        continue;
                    }
                    String userId = user.optString("userid", "").trim();
                    if (userId.isEmpty() || userId.equals(selfUserId)) {
                        continue;
                    }
                    String sex = user.optString("sex", "").trim();
                    // The gender must equal the trimmed sex field exactly, so "male" does not
                    // match "Male". gender must not be null.
                    if (!gender.equals(sex)) {
                        continue;
                    }
                    RobotMatch match = new RobotMatch();
                    match.setExternalUserId(userId);
                    String name = user.optString("name", "").trim();
                    // Placeholder names fall back to "用户" plus the id; id 42 with name "null" or
                    // "[x]" becomes "用户42".
                    if (TextUtils.isEmpty(name) || name.startsWith("[") || "null".equalsIgnoreCase(name)) {
                        name = "用户" + userId;
                    }
                    match.setName(name);
                    match.setGender(sex);
                    match.setCity(user.optString("city", "").trim());
                    String hobby = user.optString("hobby", "").trim();
                    List<String> hobbies = new ArrayList<>();
                    if (!TextUtils.isEmpty(hobby)) {
                        // Hobbies are split on ASCII and full-width commas, the enumeration comma
                        // and both kinds of semicolon. "读书，跑步; 旅行" gives three entries, and blank
                        // pieces are dropped.
                        for (String part : hobby.split("[,，、;；]")) {
                            String trimmed = part.trim();
                            if (!trimmed.isEmpty()) {
                                hobbies.add(trimmed);
                            }
                        }
                    }
                    match.setTags((ArrayList) hobbies);
                    // Platform users have no robot: the robot flags and the score are reset after
                    // the parsed fields, so each match is complete before posting.
                    match.clearHasRobot();
                    match.disableAutoReply();
                    match.disableProactiveChat();
                    match.resetScore();
                    matches.add(match);
                }
            }
            mainHandler.post(new ListResultTask(callback, 1, matches));
        } catch (Exception e) {
            // A parse failure logs the raw body and reports with code 2. This is distinct from 0
            // for request failures and 1 for non-zero platform codes.
            Log.w("ItpnApi", "解析平台返回失败: " + e.getMessage() + " body=" + body);
            String errorMsg = StringUtil.withMessage(e, new StringBuilder("解析平台返回失败: "));
            mainHandler.post(new MessageTask(callback, errorMsg, 2));
        }
    }

    /**
     * 发送视觉模式追问请求，可附带图片
     */
    private final void sendVisualChat() {
        // Sends a visual-mode follow-up question, optionally with the image whose path is stored
        // in the memory's note field, and has the view speak the answer.
        VisualMemory memory = (VisualMemory) data;
        String userName = (String) extra;
        VoiceCommandView voiceCommandView = (VoiceCommandView) owner;
        try {
            String apiUrl = RemoteAiConfig.getArkBaseUrl().concat("/api/v3/chat/completions");
            java.net.URL url = new java.net.URL(apiUrl);
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            // Timeouts here are 10 s connect and 30 s read, with a 300-token limit; the request
            // also sets thinking to disabled.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            conn.setRequestProperty("Authorization", "Bearer YOUR_ARK_API_KEY");
            conn.setDoOutput(true);

            JSONObject requestBody = new JSONObject();
            String modelName = RemoteAiConfig.getConfig("ark_visual_model", "doubao-seed-2-0-mini-260428");
            requestBody.put("model", modelName);
            requestBody.put("max_tokens", 300);
            requestBody.put("temperature", 0.3);

            JSONObject thinking = new JSONObject();
            thinking.put("type", "disabled");
            requestBody.put("thinking", thinking);

            JSONArray messages = new JSONArray();
            JSONObject systemMsg = new JSONObject();
            systemMsg.put("role", "system");
            systemMsg.put("content", "You are an AI glasses voice assistant. Reply concisely, no more than 3 sentences.");
            messages.put(systemMsg);

            JSONObject userMsg = new JSONObject();
            userMsg.put("role", "user");
            String followupImagePath = memory.note;
            String userMessage = (String) text;
            if (followupImagePath != null && !followupImagePath.isEmpty()) {
                java.io.File imageFile = new java.io.File(followupImagePath);
                // The image is attached only if the file exists, is non-empty and is below 10 MiB,
                // that is at most 10485759 bytes. Otherwise the question goes as plain text.
                if (imageFile.exists() && imageFile.length() > 0L && imageFile.length() < 10 * 1024 * 1024) {
                    int len = (int) imageFile.length();
                    byte[] buffer = new byte[len];
                    java.io.FileInputStream fis = new java.io.FileInputStream(imageFile);
                    try {
                        int bytesRead = 0;
                        // The read loop runs until the buffer is full or read returns no data,
                        // because a single read may return fewer bytes than requested.
                        while (bytesRead < len) {
                            int n = fis.read(buffer, bytesRead, len - bytesRead);
                            if (n <= 0) break;
                            bytesRead += n;
                        }
                    } finally {
                        fis.close();
                    }
                    String base64Image = android.util.Base64.encodeToString(buffer, android.util.Base64.NO_WRAP);
                    String mimeType = VoiceCommandView.imageMimeType(followupImagePath);
                    JSONArray contentArray = new JSONArray();
                    JSONObject textPart = new JSONObject();
                    textPart.put("type", "text");
                    textPart.put("text", userMessage);
                    contentArray.put(textPart);
                    JSONObject imagePart = new JSONObject();
                    imagePart.put("type", "image_url");
                    JSONObject imageUrl = new JSONObject();
                    // The image is sent inline as a data URL such as "data:image/jpeg;base64,…",
                    // with the MIME type derived from the file path. NO_WRAP keeps line breaks out
                    // of the encoded string.
                    imageUrl.put("url", "data:" + mimeType + ";base64," + base64Image);
                    imagePart.put("image_url", imageUrl);
                    contentArray.put(imagePart);
                    userMsg.put("content", contentArray);
                    Log.d("DraggableComponent", "[VisualMode] 追问带图: " + followupImagePath + " (" + imageFile.length() + " bytes)");
                } else {
                    userMsg.put("content", userMessage);
                }
            } else {
                userMsg.put("content", userMessage);
            }
            messages.put(userMsg);
            requestBody.put("messages", messages);

            java.io.OutputStream os = conn.getOutputStream();
            os.write(requestBody.toString().getBytes("UTF-8"));
            os.flush();
            os.close();

            int responseCode = conn.getResponseCode();
            String answer = null;
            // Only status 200 is parsed. The answer is the content of the first choice, and a
            // missing field throws into the catch branch.
            if (responseCode == 200) {
                java.io.BufferedReader reader = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line);
                }
                reader.close();
                JSONObject response = new JSONObject(sb.toString());
                JSONArray choices = response.getJSONArray("choices");
                JSONObject firstChoice = choices.getJSONObject(0);
                JSONObject message = firstChoice.getJSONObject("message");
                answer = message.getString("content");
                Log.d("DraggableComponent", "[VisualMode] 回答: " + answer);

                // rounds grows only after a successful answer, so failed requests are not counted
                // as follow-up rounds.
                memory.rounds++;
                Log.d("VisualMemory", String.format("追问更新: rounds=%d, 用户=%s", memory.rounds, userName));
                voiceCommandView.post(new TtsWakeTask(voiceCommandView, answer, 3));
            } else {
                Log.e("DraggableComponent", "[VisualMode] Chat API error: " + responseCode);
                // A non-200 status posts state task 3 and an exception posts 4, so the view can
                // tell the two cases apart. Both are posted to the view's thread.
                voiceCommandView.post(new VoiceStateTask(voiceCommandView, 3));
            }
            conn.disconnect();
        } catch (Exception e) {
            Log.e("DraggableComponent", "[VisualMode] Chat request failed: " + e.getMessage());
            voiceCommandView.post(new VoiceStateTask(voiceCommandView, 4));
        }
    }

    /**
     * 对视觉模式下的用户输入做意图决策
     */
    private final void resolveVisualIntent() {
        // Asks the service for an intent decision on the user's input given the visual memory. The
        // decision is posted to the router with code 9, or the exception with code 10, through the
        // main handler.
        String userInput = (String) text;
        VisualMemory memory = (VisualMemory) data;
        ActionHandler router = (ActionHandler) extra;
        ArticleAiService articleAiService = (ArticleAiService) owner;
        android.os.Handler mainHandler = articleAiService.mainHandler;
        try {
            ActionHandler decision = ArticleAiService.requestDecision(memory, userInput);
            mainHandler.post(new ServiceTask(router, 9, decision));
        } catch (Exception e) {
            Log.e("VisualIntentResolver", "决策失败: " + e.getMessage());
            mainHandler.post(new ServiceTask(router, 10, e));
        }
    }

    /**
     * 显示设备图片，隐藏占位文字，并设置点击事件
     */
    private final void showDeviceImage() {
        // Shows the downloaded bitmap, hides the placeholder text and makes the image clickable,
        // with a click action that carries the same bitmap and code 23. It changes views, so it
        // must run on the UI thread.
        BitmapDownloadCallback lambdaExpr = (BitmapDownloadCallback) this.owner;
        Bitmap imageBitmapBytes = (Bitmap) this.text;
        ImageView imageView = (ImageView) this.data;
        imageView.setImageBitmap(imageBitmapBytes);
        imageView.setVisibility(View.VISIBLE);
        TextView imageTextView = (TextView) this.extra;
        imageTextView.setVisibility(View.GONE);
        imageView.setOnClickListener(new ActionClickListener(lambdaExpr, 23, imageBitmapBytes));
    }

}
