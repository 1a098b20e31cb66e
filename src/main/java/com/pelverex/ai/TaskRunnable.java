/*
 * Runs UI-thread follow-ups for device, translation, health, instruction-list and main-screen
 * callbacks, one per TaskRunnable instance. The caller picks the branch by action, and the branch
 * casts target and argument to the types it needs. Most branches reach into an activity's fields
 * or static helpers. Several of them first check isFinishing() or isDestroyed(), so a callback
 * that arrives late does nothing on a dead screen. The audio branches write bytes to a temp .wav
 * file and build a MediaPlayer from it. Playback is routed through the activity's scoManager when
 * one exists.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.model.TranslationHistoryItem;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.TranslationHistoryStore;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.BleScanStatus;

import app.dispatch2.MultiCallback;
import sytafen.retrofit2.MultiCallbackHolder;
import logging.AppLogger;
import L4.ComponentHolder;
import com.pelverex.ai.RefundQueryHolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import okhttp3.Response;

import org.json.JSONObject;

// Runs one of several UI actions, chosen by action, on target with argument.
public final class TaskRunnable implements Runnable {
    /**
     * Selects the switch branch in run(). Any value outside 0 to 28 falls through to the default
     * branch.
     */
    public final int action;
    /**
     * Its runtime type has to match the action. For example, action 0 needs a DeviceConnectHandler
     * whose host is a DeviceActivity, and action 7 needs a DialogueTranslationActivity. A mismatch
     * throws ClassCastException inside run().
     */
    public final Object target;
    /**
     * Payload for the branch, such as an error String, a byte[] of audio, a List or a JSONObject.
     * Its type depends on action.
     */
    public final Object argument;

    public TaskRunnable(Object target, int action, Object argument) {
        this.action = action;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                DeviceActivity deviceActivity = (DeviceActivity) ((DeviceConnectHandler) this.target).host;
                // The dialog is dismissed only while a connect is in progress, and the flag is
                // cleared first. A second error for the same attempt then only shows the toast.
                if (deviceActivity.connecting) {
                    deviceActivity.connecting = false;
                    deviceActivity.dismissWaitingDialog();
                }
                // Toast length 0 is Toast.LENGTH_SHORT.
                Toast.makeText(deviceActivity, "错误: " + ((String) this.argument), Toast.LENGTH_SHORT).show();
                break;
            case 1:
                ((DeviceSelectActivity) this.target).requestBluetoothSettingsAndRescan((BleScanStatus) this.argument);
                break;
            case 2:
                ((DeviceSelectActivity) this.target).applyDeviceDialogList((List) this.argument);
                break;
            case 3:
                ((DeviceSelectActivity) this.target).ensureMelnovelConnected((UrineAnalyzerManager) this.argument);
                break;
            case 4:
                DeviceSelectCallback resultListener2 = (DeviceSelectCallback) this.target;
                String message = (String) this.argument;
                DeviceSelectActivity deviceSelectActivity = resultListener2.activity;
                // When the eye-massager page is not in front, the error is only logged and no
                // toast is shown.
                if (!deviceSelectActivity.shouldShowEyeMassagerConnectionToast()) {
                    AppLogger.warnWithPrefix("护眼仪页非前台，忽略控制通道错误提示: ", message, "DeviceSelectActivity");
                    break;
                } else {
                    // A message containing "超时" gets the longer timeout hint. A null message, or
                    // any other text such as "refused", gets the generic failure hint.
                    String hint = (message == null || !message.contains("超时"))
                            ? "护眼仪控制通道连接失败"
                            : "控制通道连接超时，系统蓝牙可能正在占用或设备暂未广播BLE";
                    Toast.makeText(deviceSelectActivity, hint, Toast.LENGTH_SHORT).show();
                    break;
                }
            case 5:
                (((DeviceSelectCallback) this.target).activity).startClassicBluetoothFlowBeforeSuccessDialog((BluetoothDevice) this.argument);
                break;
            case 6:
                DeviceConnectHandler handler2 = (DeviceConnectHandler) this.target;
                Toast.makeText((DeviceSelectActivity) handler2.host, "错误: " + ((String) this.argument), Toast.LENGTH_SHORT).show();
                break;
            case 7:
                DialogueTranslationActivity activity = (DialogueTranslationActivity) this.target;
                TranslationHistoryItem item = (TranslationHistoryItem) this.argument;
                TranslationHistoryStore store = activity.historyStore;
                // The item is matched by id, not by object identity, because the list is freshly
                // loaded from the store.
                long targetId = item.getId();
                // Locking on the store keeps the load, remove and save sequence from interleaving
                // with other synchronized users of the same store. Otherwise one of them could
                // overwrite the other's change.
                synchronized (store) {
                    List<TranslationHistoryItem> fileContents = store.loadHistory();
                    Iterator<TranslationHistoryItem> itemsIterator = fileContents.iterator();
                    while (true) {
                        if (!itemsIterator.hasNext()) {
                            break;
                        }
                        // Only the first entry with this id is removed. The history is saved only
                        // when a match was found, so an unknown id leaves the file untouched.
                        if (itemsIterator.next().getId() == targetId) {
                            itemsIterator.remove();
                            store.saveHistory(fileContents);
                            break;
                        }
                    }
                }
                // The list refresh and the toast run even when no entry matched.
                activity.refreshHistory();
                Toast.makeText(activity, "已删除", Toast.LENGTH_SHORT).show();
                break;
            case 8:
                byte[] audioBytes = (byte[]) this.argument;
                int requestCode = DialogueTranslationActivity.INIT_VALUE;
                DialogueTranslationActivity senderView = ((DialogueSocketListener) this.target).activity;
                try {
                    // Runs before tempFile and replyPlayer are reassigned, so earlier
                    // playback is stopped before its references are replaced.
                    senderView.stopPlayback();
                    senderView.tempFile = File.createTempFile("history_tts_", ".wav", senderView.getCacheDir());
                    // Try-with-resources closes the stream before MediaPlayer reads the file.
                    try (FileOutputStream fOut = new FileOutputStream(senderView.tempFile)) {
                        fOut.write(audioBytes);
                    }
                    senderView.replyPlayer = new MediaPlayer();
                    // With a SCO manager the stream type comes from
                    // BluetoothScoManager.getPreferredAudioMode(). Otherwise it is
                    // STREAM_VOICE_CALL.
                    senderView.replyPlayer.setAudioStreamType(
                            senderView.bluetoothManager != null ? BluetoothScoManager.getPreferredAudioMode()
                                    : AudioManager.STREAM_VOICE_CALL);
                    senderView.replyPlayer.setDataSource(senderView.tempFile.getAbsolutePath());
                    // prepare() is synchronous, so the player is ready to start by the time either
                    // start path below runs.
                    senderView.replyPlayer.prepare();
                    senderView.replyPlayer.setOnCompletionListener(new MediaCompletionListener(senderView, 0));
                    senderView.replyPlayer.setOnErrorListener(new MediaErrorListener3(senderView, 0));
                    MediaPlayer player = senderView.replyPlayer;
                    if (senderView.bluetoothManager != null) {
                        // With a SCO manager, starting is handed to playTtsWithAudioRoute wrapped
                        // in a MediaPlaybackRunnable, so the audio route can be set up around the
                        // start.
                        senderView.bluetoothManager.playTtsWithAudioRoute(new MediaPlaybackRunnable(senderView, player, 1));
                    } else {
                        player.start();
                    }
                } catch (Exception e) {
                    senderView.stopPlayback();
                    Toast.makeText(senderView, "播放失败：" + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
                break;
            case 9:
                String errorMessage = (String) this.argument;
                Toast.makeText(((DialogueSocketListener) this.target).activity, "播放失败：" + errorMessage, Toast.LENGTH_SHORT).show();
                break;
            case 10:
                byte[] pcmData = (byte[]) this.argument;
                int rc = DialogueTranslationActivity.INIT_VALUE;
                DialogueTranslationActivity callbackListener = (DialogueTranslationActivity) ((MultiCallback) this.target).secondary;
                try {
                    // The previous TTS player is released and cleared before a new one is built,
                    // so only one player is held at a time.
                    if (callbackListener.player != null) {
                        callbackListener.player.release();
                        callbackListener.player = null;
                    }
                    File ttsFile = File.createTempFile("azure_tts_", ".wav", callbackListener.getCacheDir());
                    try (FileOutputStream fos = new FileOutputStream(ttsFile)) {
                        fos.write(pcmData);
                    }
                    callbackListener.player = new MediaPlayer();
                    callbackListener.player.setAudioStreamType(callbackListener.bluetoothManager != null
                            ? BluetoothScoManager.getPreferredAudioMode()
                            : AudioManager.STREAM_VOICE_CALL);
                    callbackListener.player.setDataSource(ttsFile.getAbsolutePath());
                    callbackListener.player.prepare();
                    // The listeners receive ttsFile, which lets them act on this particular temp
                    // file when playback ends or fails.
                    callbackListener.player.setOnCompletionListener(new AudioCompletionListener(callbackListener, ttsFile, 0));
                    callbackListener.player.setOnErrorListener(new MediaErrorListener2(callbackListener, ttsFile, 0));
                    MediaPlayer ttsPlayer = callbackListener.player;
                    if (callbackListener.bluetoothManager != null) {
                        callbackListener.bluetoothManager.playTtsWithAudioRoute(
                                new MediaPlaybackRunnable(callbackListener, ttsPlayer, 0));
                    } else {
                        ttsPlayer.start();
                    }
                } catch (IOException e2) {
                    com.baidu.mapapi.map.f_2.s(e2, new StringBuilder("播放音频数据失败: "), "DialogueTranslationActivity");
                    callbackListener.speaking = false;
                    if (callbackListener.pendingQueue.isEmpty()) {
                        callbackListener.setInputMuted(false);
                    }
                    callbackListener.drainSpeechQueue();
                }
                // Runs after both the success path and the IOException path.
                callbackListener.pendingQueue.poll();
                break;
            case 11:
                JSONObject trackResult = (JSONObject) this.argument;
                int logLevel = ExpressTrackActivity.LOG_LEVEL;
                ((ExpressTrackActivity) ((RefundQueryHolder) this.target).target).handleResponse(trackResult);
                break;
            case 12:
                String chunk = (String) this.argument;
                EyeMassagerActivity massagerActivity = (EyeMassagerActivity) this.target;
                if (massagerActivity.deviceManager != null) {
                    try {
                        // Exactly "on" starts music. Any other value, including null, sends
                        // command 4 with argument 0.
                        if ("on".equals(chunk)) {
                            massagerActivity.deviceManager.sendDefaultCommand();
                        } else {
                            massagerActivity.deviceManager.sendCommand(4, 0);
                        }
                    } catch (Exception e3) {
                        com.baidu.mapapi.map.f_2.u(e3,
                                new StringBuilder("补发护眼仪音乐指令失败: "),
                                "EyeMassagerActivity", e3);
                    }
                }
                break;
            case 13:
                String exception = (String) this.argument;
                Log.e("FriendListActivity", "创建房间失败: " + exception);
                int friendRequestCode = FriendListActivity.DEFAULT_MODE;
                ((FriendListActivity) ((ComponentHolder) this.target).quaternary).dismissLoading();
                Toast.makeText((FriendListActivity) ((ComponentHolder) this.target).quaternary, "创建房间失败: " + exception, Toast.LENGTH_SHORT).show();
                break;
            case 14:
                String detail = (String) this.argument;
                Log.e("FriendListActivity", "邀请发送失败: " + detail);
                // Here the ComponentHolder is read from field c of the MultiCallbackHolder target, not from target
                // directly as in action 13.
                ComponentHolder inviteHolder = (ComponentHolder) ((MultiCallbackHolder) this.target).c;
                int inviteRequestCode = FriendListActivity.DEFAULT_MODE;
                ((FriendListActivity) inviteHolder.quaternary).dismissLoading();
                Toast.makeText((FriendListActivity) inviteHolder.quaternary, "邀请发送失败: " + detail, Toast.LENGTH_SHORT).show();
                break;
            case 15:
                int detectorState = HealthDetectorActivity.DEFAULT_STATE;
                HealthDetectorActivity detector = (HealthDetectorActivity) this.target;
                // Skips every UI update once the activity is finishing or destroyed.
                if (!detector.isFinishing() && !detector.isDestroyed()) {
                    if (detector.deviceHintText != null) {
                        String batteryLine = (String) this.argument;
                        // An empty line leaves the current hint text and its visibility unchanged.
                        if (!batteryLine.isEmpty()) {
                            detector.deviceHintText.setText(batteryLine);
                            detector.deviceHintText.setVisibility(View.VISIBLE);

                            Log.d("HealthDetectorActivity", "显示电量: " + batteryLine);
                        }
                    }
                }
                break;
            case 16:
                int personState = HealthDetectorActivity.DEFAULT_STATE;
                HealthDetectorActivity detector2 = (HealthDetectorActivity) this.target;
                // Stored health records for the person are removed as well as the person entry
                // itself, both keyed by the same id.
                new HealthRecordStore(detector2).removeByKey(((TestPerson) this.argument).getId());
                detector2.personRepository.delete(((TestPerson) this.argument).getId());
                // Only when the deleted person was the selected one are the selection fields
                // reset, with height and weight set to 0.0. The saved selection is also cleared
                // and the name label refreshed.
                if (((TestPerson) this.argument).getId().equals(detector2.selectedPersonId)) {
                    detector2.selectedPersonId = null;
                    detector2.selectedPersonName = null;
                    detector2.selectedPersonHeight = 0.0;
                    detector2.selectedPersonWeight = 0.0;
                    HealthDetectorActivity.clearSavedPerson();
                    detector2.updateSelectedPersonName();
                }
                Toast.makeText(detector2, "已删除", Toast.LENGTH_SHORT).show();
                // The open dialog is dismissed first, and then the picker is reopened with the
                // updated list. Without the dismiss, two dialogs would stack.
                if (detector2.activeDialog != null && detector2.activeDialog.isShowing()) {
                    detector2.activeDialog.dismiss();
                }
                detector2.showPersonPicker(detector2.personRepository.loadAll());
                break;
            case 17:
                DeviceEventDispatcher deviceEventDispatcher5 = (DeviceEventDispatcher) this.target;
                HealthDetectorActivity detector3 = (HealthDetectorActivity) deviceEventDispatcher5.owner;
                int defaultState = HealthDetectorActivity.DEFAULT_STATE;
                if (detector3.isFinishing() || detector3.isDestroyed()) {
                    break;
                } else {
                    // The error is routed to whichever measurement screen is currently in front,
                    // tested in this order. Each screen gets its own runnable with a mode number
                    // posted to its UI thread. Only when none of these screens is in front does
                    // the detector show a generic toast.
                    Activity currentActivity = App.getInstance().getCurrentActivity();
                    String errmsg = (String) this.argument;
                    if (currentActivity instanceof BloodSugarActivity) {

                        BloodSugarActivity bloodSugarActivity = (BloodSugarActivity) currentActivity;
                        Log.e("BloodSugarActivity", "设备错误: " + errmsg);
                        bloodSugarActivity.runOnUiThread(new BloodSugarTask(bloodSugarActivity, 1));

                    } else if (currentActivity instanceof UrineAnalyzerActivity) {

                        UrineAnalyzerActivity uaa = (UrineAnalyzerActivity) currentActivity;
                        Log.e("UrineAnalyzerActivity", "设备错误: " + errmsg);
                        uaa.runOnUiThread(new UrineAnalyzerRunnable(uaa, 5));

                    } else if (currentActivity instanceof KetoneUricAcidActivity) {

                        KetoneUricAcidActivity kApActivity = (KetoneUricAcidActivity) currentActivity;
                        Log.e("KetoneUricAcidActivity", "设备错误: " + errmsg);
                        kApActivity.runOnUiThread(new KetoneUricAcidTask(kApActivity, 1));

                    } else if (currentActivity instanceof BloodPressureMelnovelActivity) {

                        BloodPressureMelnovelActivity melnovelActivity = (BloodPressureMelnovelActivity) currentActivity;
                        Log.e("BloodPressureMelnovelAct", "设备错误: " + errmsg);
                        melnovelActivity.runOnUiThread(new BloodPressureRunnable2(melnovelActivity, 2));

                    } else if (currentActivity instanceof BloodLipidActivity) {
                        BloodLipidActivity blActivity = (BloodLipidActivity) currentActivity;
                        Log.e("BloodLipidActivity", "设备错误: " + errmsg);
                        blActivity.runOnUiThread(new BloodLipidRunnable(blActivity, 0));
                    } else {

                        Toast.makeText(detector3, "设备操作失败，请检查连接后重试", Toast.LENGTH_SHORT).show();
                    }
                    break;
                }
            case 18:
                HealthDetectorActivity detector4 = (HealthDetectorActivity) ((DeviceEventDispatcher) this.target).owner;
                BleDevice device = (BleDevice) this.argument;
                if (!detector4.isFinishing() && !detector4.isDestroyed()) {
                    int connectedState = HealthDetectorActivity.DEFAULT_STATE;
                    // The model read from the BleDevice is shown together with a connected flag of
                    // true.
                    detector4.updateDeviceStatus(HealthDetectorActivity.readDeviceModel(device), true);
                    Toast.makeText(detector4, "设备已连接", Toast.LENGTH_SHORT).show();
                }
                break;

            case 19:
                byte[] tempAudio = (byte[]) this.argument;
                int recognitionState = ImageRecognitionActivity.ZERO_DEFAULT;
                ImageRecognitionActivity imageRecognitionActivity = ((ImageRecognitionCallback) this.target).activity;
                // Only data longer than 44 bytes is played. Anything of 44 bytes or fewer is
                // dropped without a message.
                if (tempAudio.length > 44) {
                    if (imageRecognitionActivity.mediaPlayer != null) {
                        try {
                            // Stop and release are wrapped so that a player in a bad state cannot
                            // block the new playback. The reference is cleared either way.
                            imageRecognitionActivity.mediaPlayer.stop();
                            imageRecognitionActivity.mediaPlayer.release();
                        } catch (Exception e4) {
                        }

                        imageRecognitionActivity.mediaPlayer = null;
                    }
                    File tmpAudioFile = null;
                    try {
                        tmpAudioFile = File.createTempFile("azure_tts_", ".wav", imageRecognitionActivity.getCacheDir());
                        try (FileOutputStream fos = new FileOutputStream(tmpAudioFile)) {
                            fos.write(tempAudio);
                        }

                        imageRecognitionActivity.mediaPlayer = new MediaPlayer();
                        // This branch always uses STREAM_VOICE_CALL and starts directly, with no
                        // SCO routing.
                        imageRecognitionActivity.mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        imageRecognitionActivity.mediaPlayer.setDataSource(tmpAudioFile.getAbsolutePath());
                        imageRecognitionActivity.mediaPlayer.prepare();

                        MediaPlayer playerRef = imageRecognitionActivity.mediaPlayer;
                        // The completion and error listeners receive the player and the file, so
                        // they can release and delete this particular pair.
                        playerRef.setOnCompletionListener(new AzureTtsCompletionListener(imageRecognitionActivity, playerRef, tmpAudioFile));


                        playerRef.setOnErrorListener(new TtsErrorListener(imageRecognitionActivity, playerRef, tmpAudioFile));

                        imageRecognitionActivity.mediaPlayer.start();
                    } catch (java.io.IOException e5) {
                        com.baidu.mapapi.map.f_2.s(e5, new StringBuilder("Azure TTS播放IO异常: "), "ImageRecognitionActivity");
                        try {
                            if (imageRecognitionActivity.mediaPlayer != null) {
                                imageRecognitionActivity.mediaPlayer.release();
                            }
                        } catch (Exception ignored) {
                        }
                        imageRecognitionActivity.mediaPlayer = null;

                        if (tmpAudioFile != null && tmpAudioFile.exists()) {
                            tmpAudioFile.delete();
                        }
                    } catch (Exception e) {
                        com.baidu.mapapi.map.f_2.t(e, new StringBuilder("Azure TTS播放异常: "), "ImageRecognitionActivity");
                        try {
                            if (imageRecognitionActivity.mediaPlayer != null) {
                                imageRecognitionActivity.mediaPlayer.release();
                            }
                        } catch (Exception ignored) {
                        }
                        imageRecognitionActivity.mediaPlayer = null;
                        if (tmpAudioFile != null && tmpAudioFile.exists()) {
                            tmpAudioFile.delete();
                        }
                    }

                }
                break;

            case 20:
                ((InstructionListActivity) this.target).preloadImage((String) this.argument);
                break;
            case 21:
                InstructionListActivity instructionListCallback = ((InstructionListCallback) this.target).activity;
                // Visibility 8 is View.GONE and 0 is View.VISIBLE. The spinner is hidden and the
                // empty view shown, and the toast carries the HTTP status code.
                instructionListCallback.progressLoading.setVisibility(View.GONE);
                instructionListCallback.tvEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(instructionListCallback, "服务器错误: " + ((Response) this.argument).code(), Toast.LENGTH_SHORT).show();
                break;

            case 22:
                InstructionListActivity instructionListActivity2 = ((InstructionListCallback) this.target).activity;
                instructionListActivity2.progressLoading.setVisibility(View.GONE);
                // The old items are always cleared. A null list then leaves only the voice-command
                // item that appendVoiceCmdItem adds.
                instructionListActivity2.items.clear();
                if (((List) this.argument) != null) {
                    instructionListActivity2.items.addAll((List) this.argument);
                }
                instructionListActivity2.maybeAppendVoiceCmdItem();
                instructionListActivity2.adapter.notifyDataSetChanged();
                Log.d("InstructionList", "说明书列表解析结果数量: " + instructionListActivity2.items.size());
                // The empty view is shown only when nothing is left after the voice-command item
                // is appended.
                if (instructionListActivity2.items.isEmpty()) {
                    instructionListActivity2.tvEmpty.setVisibility(View.VISIBLE);
                }
                break;
            case 23:
                InstructionListActivity instructionListCallback2 = ((InstructionListCallback) this.target).activity;
                instructionListCallback2.progressLoading.setVisibility(View.GONE);
                instructionListCallback2.tvEmpty.setVisibility(View.VISIBLE);
                Toast.makeText(instructionListCallback2, "获取列表失败, code=" + ((String) this.argument), Toast.LENGTH_SHORT).show();
                break;

            case 24:
                HashMap kResults = (HashMap) this.argument;
                String ketoneBaseUrl = KetoneUricAcidActivity.baseUrl;
                KetoneUricAcidActivity kct = (KetoneUricAcidActivity) this.target;
                // Results are shown only while the activity is still alive.
                if (kct.isFinishing() || kct.isDestroyed()) {
                    break;
                } else {
                    kct.showResults(kResults);
                    break;
                }
            case 25:
                String errorMsg = (String) this.argument;
                String errorBaseUrl = KetoneUricAcidActivity.baseUrl;
                KetoneUricAcidActivity ect = (KetoneUricAcidActivity) this.target;
                if (ect.isFinishing() || ect.isDestroyed()) {
                    break;
                } else if (ect.titleText != null) {
                    // An empty message leaves the title unchanged, and a null titleText skips the
                    // update.
                    if (!errorMsg.isEmpty()) {
                        ect.titleText.setText(errorMsg);
                        ect.titleText.setVisibility(View.VISIBLE);
                    }
                    break;
                } else {
                    break;
                }
            case 26:
                MainActivity.playTtsAudio((MainActivity) this.target, (byte[]) this.argument);
                break;
            case 27:
                MainActivity.updateDeviceList((MainActivity) this.target, (List) this.argument);
                break;
            case 28:
                MainActivity.handleServiceError((MainActivity) this.target, (BleScanStatus) this.argument);
                break;
            default:
                // Every action not listed above ends up here. It expects a BluetoothEventListener
                // whose target is a MainActivity, and a List argument.
                BluetoothEventListener listener = (BluetoothEventListener) this.target;
                List sppData = (List) this.argument;
                MainActivity.callHandleServicesDiscovered((MainActivity) listener.target, sppData);
                break;
        }
    }
}
