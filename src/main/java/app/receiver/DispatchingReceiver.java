/*
 * A single broadcast receiver class serves many unrelated listeners: the kind fixed at
 * construction picks one branch of onReceive, and target holds the object that branch casts to and
 * drives. Most branches read the intent's action or extras and turn them into field updates or
 * method calls on the target. Slower or UI-bound work is pushed onto handlers, runOnUiThread or a
 * worker, with fixed delays. Branches cover connectivity classification for speech recognition, a
 * gear, UV and power control screen, payment results, and dialogue translation events. Others
 * handle classic Bluetooth discovery, profile, bond and SCO state, and recognition events for a
 * voice command view. The receiver keeps no state beyond kind and target, so shared state lives in
 * the targets and in static fields such as the scan probe counters.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import app.callbacks.BackgroundTask;
import app.dispatch.TaskRunner;
import app.logging.AppLog;
import app.room.FontFamilyResult;
import app.speech.NetworkTypeListener;
import app.speech.RecognitionManager;
import app.speech.Util2;

import com.melnovel.melnovel.Melnovel;
import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.CheckoutActivity;
import com.pelverex.ai.DialogueStatusTask;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.OrderSuccessActivity;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.BleScanListener;
import com.pelverex.ai.service.BleScanner;
import com.pelverex.ai.service.BluetoothConnectTask;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.CartManager;
import com.pelverex.ai.service.ConnectionCallback;
import com.pelverex.ai.service.HybridSpeechRecognitionManager;
import com.pelverex.ai.service.TaskDispatcher;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.service.WorkerHolder;
import com.pelverex.ai.util.BleScanProbe;
import com.pelverex.ai.view.IdleActionRunnable;
import com.pelverex.ai.view.VoiceCommandView;

import java.util.List;

// 广播接收器：按构造时指定的类型，把收到的广播交给对应的目标对象处理。
public final class DispatchingReceiver extends BroadcastReceiver {
    /**
     * Selects which switch branch onReceive runs. It is final, so one receiver instance always
     * handles one kind of broadcast. Values 0 to 13 have their own branch; any other value,
     * including the 14 set by the no-argument constructor, goes to the default branch.
     */
    public final int kind;
    /**
     * Each branch casts this to the type it expects, so pairing a kind with a target of another
     * type throws ClassCastException on the first broadcast. Kinds 7, 10 and 13 and the default
     * branch never read it.
     */
    public Object target;

    /**
     * Leaves target null and uses kind 14, which no case matches, so a receiver built this way
     * only runs the default branch, which does not touch target.
     */
    public DispatchingReceiver() {
        kind = 14;
    }

    /**
     * Pairs a target with the branch that will drive it; the caller must pass an object of the
     * type that kind's branch casts to.
     */
    public DispatchingReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    /**
     * Runs once per broadcast and dispatches on kind. Branches 3, 8 and 12 check the intent for
     * null, while the others call intent methods directly and need a non-null intent. Branches
     * that use new Handler() need the calling thread to have a Looper.
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        switch (kind) {
            case 0: {
                HandlerOwner owner = (HandlerOwner) this.target;
                // Posts a TaskRunner built with selector 5 to the owner's own handler instead of
                // running it here, so the work happens on that handler's thread after onReceive
                // returns.
                owner.handler.post(new TaskRunner(owner, 5));
                break;
            }
            case 1: {
                // 根据当前活动网络推断内部网络类型编号
                int networkType = 0;
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // The labelled block lets each resolved case jump past the rest of the
                // classification with break detect.
                detect:
                {
                    if (connectivityManager != null) {
                        NetworkInfo networkInfo;
                        try {
                            networkInfo = connectivityManager.getActiveNetworkInfo();
                        } catch (SecurityException securityException) {
                            // Without permission to read the network state, classification stops
                            // here and 0 is reported.
                            break detect;
                        }
                        // A null or disconnected active network yields 1; otherwise the connection
                        // type decides, and mobile-like types defer to the subtype.
                        if (networkInfo != null && networkInfo.isConnected()) {
                            int type = networkInfo.getType();
                            // Type 0 (mobile) and types 4 and 5 (mobile sub-types) fall through to
                            // the subtype switch. Wi-Fi maps to 2, type 6 to 5, type 9 (Ethernet)
                            // to 7, and any other connected type to 8.
                            if (type != 0) {
                                if (type == 1) {
                                    networkType = 2;
                                    break detect;
                                }
                                if (type != 4 && type != 5) {
                                    if (type != 6) {
                                        if (type != 9) {
                                            networkType = 8;
                                            break detect;
                                        }
                                        networkType = 7;
                                        break detect;
                                    }
                                    networkType = 5;
                                    break detect;
                                }
                            }
                            // Subtypes are TelephonyManager network types. GPRS and EDGE (1, 2)
                            // give 3, the 3G-era codes listed give 4, LTE (13) gives 5 and IWLAN
                            // (18) gives 2. Anything unlisted, such as 0 or 16, gives 6.
                            switch (networkInfo.getSubtype()) {
                                case 1:
                                case 2:
                                    networkType = 3;
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                case 12:
                                case 14:
                                case 15:
                                case 17:
                                    networkType = 4;
                                    break;
                                case 13:
                                    networkType = 5;
                                    break;
                                case 18:
                                    networkType = 2;
                                    break;
                                case 20:
                                    // Subtype 20 (NR) maps to 9 only when Util2.SDK_INT is at
                                    // least 29, and to 0 otherwise.
                                    networkType = Util2.SDK_INT >= 29 ? 9 : 0;
                                    break;
                                default:
                                    networkType = 6;
                                    break;
                            }
                        } else {
                            networkType = 1;
                        }
                    }
                }
                RecognitionManager manager = (RecognitionManager) this.target;
                // On SDK 31 and later a result of 5 is not reported directly. Instead, a
                // NetworkTypeListener for manager is registered on the main executor and then
                // unregistered, and notifyState with 5 is sent only if that call throws. For
                // example, an LTE connection yields 5: on SDK 30 notifyState(manager, 5) runs at
                // once, while on SDK 31 the telephony path is taken.
                if (Util2.SDK_INT >= 31 && networkType == 5) {
                    try {
                        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                        NetworkTypeListener networkTypeListener = new NetworkTypeListener(manager);
                        telephonyManager.registerTelephonyCallback(context.getMainExecutor(), networkTypeListener);
                        telephonyManager.unregisterTelephonyCallback(networkTypeListener);
                    } catch (RuntimeException runtimeException) {
                        RecognitionManager.notifyState(manager, 5);
                    }
                } else {
                    // Every other result, including 0 for an unreadable state, goes straight to
                    // notifyState.
                    RecognitionManager.notifyState(manager, networkType);
                }
                break;
            }
            // Only forwards the broadcast as a change notification; the intent is not read.
            case 2:
                ((androidx.appcompat.app.AutoNightModeWatcher) this.target).onChange();
                break;
            case 3:
                // Broadcasts with any other action, or with a missing or empty voice action, are
                // ignored, so no state is saved for them.
                if (intent != null && "com.pelverex.ai.ACTION_BUCKET_VOICE_CONTROL".equals(intent.getAction())) {
                    String voiceAction = intent.getStringExtra("extra_voice_action");
                    if (voiceAction != null && !voiceAction.isEmpty()) {
                        int defaultValue = BucketActivity.DEFAULT_VALUE;
                        BucketActivity bucket = (BucketActivity) this.target;
                        // Each recognised action edits the gear, power or UV fields. Choosing a
                        // gear or turning UV on also forces power on, while turning UV off leaves
                        // power as it is.
                        switch (voiceAction) {
                            case "gear_1":
                                bucket.gear = 1;
                                bucket.powerOn = true;
                                break;
                            case "gear_2":
                                bucket.gear = 2;
                                bucket.powerOn = true;
                                break;
                            case "gear_3":
                                bucket.gear = 3;
                                bucket.powerOn = true;
                                break;
                            case "uv_off":
                                bucket.uvOn = false;
                                break;
                            case "uv_on":
                                bucket.powerOn = true;
                                bucket.uvOn = true;
                                break;
                            case "power_off":
                                bucket.powerOn = false;
                                // Power changes also send a command, code 4 for off and 3 for on.
                                // Gear and UV changes only update fields and rely on the save and
                                // refresh steps below.
                                bucket.sendCommand(4, null);
                                break;
                            case "power_on":
                                bucket.powerOn = true;
                                bucket.sendCommand(3, null);
                                // A BackgroundTask with selector 2 runs 500 ms after power-on, on
                                // a Handler bound to the current thread's Looper.
                                new Handler().postDelayed(new BackgroundTask(2), 500L);
                                break;
                            case "gear_next":
                                // Cycles 1→2→3→1: with gear 3, 3 % 3 + 1 = 1, and a gear of 0 also
                                // becomes 1.
                                bucket.gear = bucket.gear % 3 + 1;
                                bucket.powerOn = true;
                                break;
                            default:
                                // An unrecognised action returns before anything is persisted, so
                                // the fields and UI stay untouched.
                                return;
                        }
                        // For every recognised action all three values are saved and the UI is
                        // refreshed, even if only one field changed; then the status line is
                        // rebuilt from the new state.
                        bucket.savePowerState();
                        bucket.saveUvState();
                        bucket.saveGear();
                        bucket.refreshUi();
                        bucket.setStatusText(bucket.buildStatusText());
                    }
                }
                break;
            case 4: {
                // A missing errCode reads as -99, which falls into the failure branch.
                int errCode = intent.getIntExtra("errCode", -99);
                String errStr = intent.getStringExtra("errStr");
                CheckoutActivity checkout = (CheckoutActivity) this.target;
                // Cleared before the switch so every payment outcome ends the in-progress state.
                checkout.wxPayStarted = false;
                switch (errCode) {
                    // -2 is treated as user cancellation and 0 as success. Any other code is a
                    // failure, shown with errStr or a fixed fallback message when errStr is null
                    // or empty.
                    case -2:
                        Toast.makeText(checkout, "您已取消支付，可重新支付", Toast.LENGTH_SHORT).show();
                        checkout.resetSubmitState();
                        break;
                    case 0: {
                        Toast.makeText(checkout, "支付成功！", Toast.LENGTH_SHORT).show();
                        CartManager cartManager = CartManager.getInstance(checkout);
                        // Removes each purchased product from the cart. The whole remaining cart
                        // is written as JSON under the cart_items key after every removal.
                        for (Product product : checkout.productList) {
                            cartManager.cartItems.remove(product);
                            String json = cartManager.gson.toJson(cartManager.cartItems);
                            androidx.recyclerview.widget.TextHelpers.k(cartManager.prefs, "cart_items", json);
                        }
                        Intent successIntent = new Intent(checkout, OrderSuccessActivity.class);
                        successIntent.putExtra("orderNumber", checkout.orderNo);
                        // The total is formatted with two decimals, so 12.5 becomes 12.50, before
                        // the order success screen starts and checkout finishes.
                        successIntent.putExtra("totalAmount", String.format("%.2f", Double.valueOf(checkout.totalAmount)));
                        checkout.startActivity(successIntent);
                        checkout.finish();
                        break;
                    }
                    default:
                        Toast.makeText(checkout,
                                (errStr == null || errStr.isEmpty()) ? "支付失败，请重试" : errStr, Toast.LENGTH_LONG).show();
                        // Both cancellation and failure re-enable submission so the user can pay
                        // again; only success closes the screen.
                        checkout.resetSubmitState();
                        break;
                }
                break;
            }
            case 5: {
                // Stays -1 for unknown event types, which the second switch then ignores.
                int eventIndex = -1;
                String eventType = intent.getStringExtra("event_type");
                if (eventType != null) {
                    DialogueTranslationActivity activity = (DialogueTranslationActivity) this.target;
                    // The event string is mapped to an index first, then acted on. started and
                    // stopped only flip the translating flag on the receiving thread, while
                    // result, error and state hand their strings to runnables on the UI thread.
                    switch (eventType) {
                        case "started":
                            eventIndex = 0;
                            break;
                        case "stopped":
                            eventIndex = 1;
                            break;
                        case "result":
                            eventIndex = 2;
                            break;
                        case "error":
                            eventIndex = 3;
                            break;
                        case "state":
                            eventIndex = 4;
                            break;
                        default:
                            break;
                    }
                    switch (eventIndex) {
                        case 0:
                            activity.translating = true;
                            break;
                        case 1:
                            activity.translating = false;
                            break;
                        case 2: {
                            String source = intent.getStringExtra("text");
                            String destination = intent.getStringExtra("translation");
                            String status = intent.getStringExtra("status");
                            // The runnable gets this receiver plus the source text, translation
                            // and status, with selector 8; any of these strings is null when its
                            // extra is absent.
                            activity.runOnUiThread(new MultiTaskRunnable(this, source, destination, status, 8));
                            break;
                        }
                        case 3: {
                            String status = intent.getStringExtra("status");
                            Log.e("DialogueTranslationActivity", "对话翻译错误: " + status);
                            // Error and state events use the same runnable type, told apart by
                            // selector 1 for error and 0 for state.
                            activity.runOnUiThread(new DialogueStatusTask(this, status, 1));
                            break;
                        }
                        case 4: {
                            String status = intent.getStringExtra("status");
                            activity.runOnUiThread(new DialogueStatusTask(this, status, 0));
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            }
            case 6: {
                String action = intent.getAction();
                if (action != null) {
                    // Every classic Bluetooth broadcast with an action is logged and triggers a
                    // status sync, whether or not it is a profile change.
                    Log.d("MainActivity", "收到经典蓝牙状态广播: ".concat(action));
                    if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)
                            || "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
                        // Profile connection changes also log the new state, which defaults to 0
                        // when the extra is missing.
                        AppLog.logWithState(intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0), "经典蓝牙Profile状态变更: ", "MainActivity");
                    }
                    String reason = "broadcast:".concat(action);
                    // The reason string carries the triggering action, for example
                    // broadcast:android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED.
                    MainActivity.invokeScheduleClassicBluetoothStatusSync((MainActivity) this.target, reason);
                }
                break;
            }
            case 7: {
                String action = intent.getAction();
                if (action != null) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    // Logging only. SCO state 1 is connected and 0 disconnected; headset state 2
                    // is connected and 0 disconnected. Other values, including the -1 default for
                    // a missing SCO extra, log nothing.
                    if (!action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                        if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                            int headsetState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                            if (headsetState == 2) {
                                Log.v("AzureSpeechRecognition", "蓝牙耳机已连接");
                            } else if (headsetState == 0) {
                                Log.v("AzureSpeechRecognition", "蓝牙耳机已断开");
                            }
                        }
                    } else {
                        int scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        if (scoState == 1) {
                            Log.v("AzureSpeechRecognition", "SCO音频已连接");
                        } else if (scoState == 0) {
                            Log.v("AzureSpeechRecognition", "SCO音频已断开");
                        }
                    }
                }
                break;
            }
            case 8:
                // Only device-found broadcasts are handled; the RSSI defaults to Short.MIN_VALUE
                // when the extra is absent.
                if (intent != null && "android.bluetooth.device.action.FOUND".equals(intent.getAction())) {
                    BluetoothDevice foundDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    short sRssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI", Short.MIN_VALUE);
                    if (foundDevice == null) {
                        int scanCount = BleScanProbe.scanCount;
                    } else {
                        // Each found device is counted and recorded in the shared static probe
                        // state, so repeated discoveries of one device raise the count each time.
                        BleScanProbe.scanCount++;
                        // Stays ?? when the address is null or reading it throws
                        // SecurityException, so seenAddresses receives ?? for each such device.
                        String address = "??";
                        try {
                            String deviceAddress = foundDevice.getAddress();
                            if (deviceAddress != null) {
                                address = deviceAddress;
                            }
                        } catch (SecurityException securityException) {
                            // 缺少蓝牙权限时保留默认地址
                        }
                        BleScanProbe.seenAddresses.add(address);
                        String deviceName = null;
                        try {
                            deviceName = foundDevice.getName();
                        } catch (SecurityException securityException) {
                            // 缺少蓝牙权限时名称保持为空
                        }
                        // The line text holds the milliseconds elapsed since scanStartTime, or 0
                        // when no start time is set. For example, a start of 10000 and a current
                        // elapsedRealtime of 10350 give t=350ms.
                        com.baidu.mapapi.map.f_2.x(new StringBuilder("CLS t=")
                                .append(BleScanProbe.scanStartTime == 0L ? 0L : SystemClock.elapsedRealtime() - BleScanProbe.scanStartTime)
                                .append("ms ").append(address).append(" rssi=").append(sRssi).append(" name="),
                                deviceName == null ? "-" : deviceName, "ScanProbe");
                    }
                    // The listener hears only non-null devices that isTargetDevice rejects. The
                    // RSSI is read again and passed with an empty byte array as the data argument.
                    BleScanner scanner = (BleScanner) this.target;
                    if (!BleScanner.isTargetDevice(scanner, foundDevice)) {
                        short latestRssi = intent.getShortExtra("android.bluetooth.device.extra.RSSI", Short.MIN_VALUE);
                        BleScanListener listener = scanner.listener;
                        if (listener != null && foundDevice != null) {
                            listener.onDeviceFound(foundDevice, latestRssi, new byte[0]);
                        }
                    }
                }
                break;
            case 9: {
                HybridSpeechRecognitionManager recognitionManager = (HybridSpeechRecognitionManager) this.target;
                // Snapshots the flag before refreshing so only a real change counts: a flip from
                // false to true or true to false logs and schedules a delayed switch, while an
                // unchanged state does nothing.
                boolean oldNetworkState = recognitionManager.networkAvailable;
                recognitionManager.refreshNetworkState();
                if (oldNetworkState != recognitionManager.networkAvailable) {
                    Log.i("HybridSpeechRecognition", "网络状态变化(广播): available=" + recognitionManager.networkAvailable);
                    HybridSpeechRecognitionManager.scheduleDelayedSwitch(recognitionManager);
                }
                break;
            }
            case 10: {
                String action = intent.getAction();
                if (action != null) {
                    BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (!action.equals("android.media.ACTION_SCO_AUDIO_STATE_UPDATED")) {
                        if (action.equals("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED")) {
                            int headsetState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                            if (headsetState == 2) {
                                Log.v("SpeechRecognitionService", "蓝牙耳机已连接");
                            } else if (headsetState == 0) {
                                Log.v("SpeechRecognitionService", "蓝牙耳机已断开");
                            }
                        }
                    } else {
                        int scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        if (scoState == 1) {
                            Log.v("SpeechRecognitionService", "SCO音频已连接");
                        } else if (scoState == 0) {
                            Log.v("SpeechRecognitionService", "SCO音频已断开");
                        }
                    }
                }
                break;
            }
            case 11: {
                String action = intent.getAction();
                BluetoothDevice bluetoothDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                ((BluetoothScoManager) this.target).stateHolder.log("收到蓝牙广播: " + action);
                String unknownName = "未知";
                switch (action) {
                    case "android.media.ACTION_SCO_AUDIO_STATE_UPDATED": {
                        int scoState = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
                        // SCO state handling is delegated, with -1 passed when the extra is
                        // absent.
                        BluetoothScoManager.handleScoAudioState((BluetoothScoManager) this.target, scoState);
                        break;
                    }
                    case "android.bluetooth.adapter.action.STATE_CHANGED": {
                        int uState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", Integer.MIN_VALUE);
                        BluetoothScoManager manager = (BluetoothScoManager) this.target;
                        // STATE_ON and STATE_OFF both update adapterEnabled and call onCancelled
                        // on any registered callback. Transitional states, and the
                        // Integer.MIN_VALUE default for a missing extra, change nothing.
                        switch (uState) {
                            case BluetoothAdapter.STATE_ON: {
                                manager.adapterEnabled = true;
                                Log.d("SystemBluetoothManager", "蓝牙已启用");
                                ConnectionCallback callback = manager.callback;
                                if (callback != null) {
                                    callback.onCancelled();
                                }
                                break;
                            }
                            case BluetoothAdapter.STATE_OFF: {
                                manager.adapterEnabled = false;
                                Log.d("SystemBluetoothManager", "蓝牙已禁用");
                                ConnectionCallback callback = manager.callback;
                                if (callback != null) {
                                    callback.onCancelled();
                                }
                                break;
                            }
                            case BluetoothAdapter.STATE_TURNING_ON:
                            case BluetoothAdapter.STATE_TURNING_OFF:
                                break;
                        }
                        break;
                    }
                    // Falls back to the placeholder name only when the device extra is null.
                    case "android.bluetooth.device.action.ACL_CONNECTED":
                        ((BluetoothScoManager) this.target).stateHolder
                                .log(new StringBuilder("蓝牙设备已连接: ")
                                        .append(bluetoothDevice != null ? bluetoothDevice.getName() : unknownName).toString());
                        if (bluetoothDevice != null) {
                            BluetoothScoManager manager = (BluetoothScoManager) this.target;
                            Log.d("SystemBluetoothManager", "检查音频连接状态: " + bluetoothDevice.getName());
                            // Only audio-capable devices proceed, and audioProfileConnected stops
                            // a second profile connection from starting while one is already
                            // marked connected.
                            if (BluetoothScoManager.isAudioDevice(bluetoothDevice)) {
                                if (!manager.audioProfileConnected) {
                                    Log.d("SystemBluetoothManager", "设备支持音频配置文件，建立音频连接");
                                    manager.connectProfilesWithRetry(bluetoothDevice);
                                    break;
                                }
                                Log.d("SystemBluetoothManager", "Profile连接已在进行中，跳过重复的SCO连接");
                                break;
                            }
                            Log.w("SystemBluetoothManager", "设备不支持音频配置文件");
                        }
                        break;
                    case "android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED":
                    case "android.bluetooth.a2dp.profile.action.CONNECTION_STATE_CHANGED": {
                        int profileState = intent.getIntExtra("android.bluetooth.profile.extra.STATE", 0);
                        int previousState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", 0);
                        BluetoothScoManager manager = (BluetoothScoManager) this.target;
                        // Profile changes without a device are ignored, so the flags below change
                        // only for a known device.
                        if (bluetoothDevice == null) {
                            break;
                        }
                        String name = bluetoothDevice.getName();
                        // Profile state 0 is disconnected, 1 connecting, 2 connected and 3
                        // disconnecting. A missing state extra reads as 0 and is handled as a
                        // disconnect.
                        switch (profileState) {
                            case 0:
                                Log.d("SystemBluetoothManager", "❌ Profile已断开: " + name + " (前状态: " + previousState + ")");
                                // When protection is active and the device check passes, the
                                // disconnect is re-examined 5000 ms later on the main looper with
                                // the device and its address. audioProfileConnected is left
                                // unchanged for now.
                                if (manager.invitationProtection && BluetoothScoManager.isHuaweiOrHonor()) {
                                    Log.i("SystemBluetoothManager", "邀请过渡保护生效，华为/荣耀设备Profile断开延迟处理，避免Super Device误断");
                                    String address = bluetoothDevice.getAddress();
                                    new Handler(Looper.getMainLooper())
                                            .postDelayed(new UiDispatchTask(4, manager, bluetoothDevice, address), 5000L);
                                    break;
                                }
                                // Otherwise the flag is cleared at once, and audio teardown runs
                                // only if this is the device currently held as connectedDevice.
                                manager.audioProfileConnected = false;
                                if (bluetoothDevice.equals(manager.connectedDevice)) {
                                    manager.handleAudioDisconnect();
                                }
                                break;
                            case 1:
                                AppLog.logJoined("🔄 Profile连接中: ", name, "SystemBluetoothManager");
                                break;
                            case 2:
                                Log.d("SystemBluetoothManager", "✅ Profile已连接: " + name + " (前状态: " + previousState + ")");
                                // The flag is set immediately so a later ACL_CONNECTED skips a
                                // duplicate connection. A BluetoothConnectTask with selector 4
                                // follows 3000 ms later on the main looper.
                                manager.audioProfileConnected = true;
                                new Handler(Looper.getMainLooper())
                                        .postDelayed(new BluetoothConnectTask(manager, bluetoothDevice, 4), 3000L);
                                break;
                            case 3:
                                AppLog.logJoined("🔄 Profile断开中: ", name, "SystemBluetoothManager");
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case "android.bluetooth.device.action.ACL_DISCONNECTED":
                        ((BluetoothScoManager) this.target).stateHolder
                                .log(new StringBuilder("蓝牙设备已断开: ")
                                        .append(bluetoothDevice != null ? bluetoothDevice.getName() : unknownName).toString());
                        // ACL loss tears down audio only for the tracked device; disconnects of
                        // other devices are only logged.
                        if (bluetoothDevice != null && bluetoothDevice.equals(((BluetoothScoManager) this.target).connectedDevice)) {
                            ((BluetoothScoManager) this.target).handleAudioDisconnect();
                        }
                        break;
                    case "android.bluetooth.device.action.BOND_STATE_CHANGED": {
                        // Bond states are 10 none, 11 bonding and 12 bonded. The Integer.MIN_VALUE
                        // default for a missing extra, and any other value, return without action.
                        int bondState = intent.getIntExtra("android.bluetooth.device.extra.BOND_STATE", Integer.MIN_VALUE);
                        BluetoothScoManager manager = (BluetoothScoManager) this.target;
                        if (bluetoothDevice == null) {
                            Log.w("SystemBluetoothManager", "配对状态变化：设备为空");
                            break;
                        }
                        String name = bluetoothDevice.getName();
                        AppLog.logStateWithTag(bondState, "SystemBluetoothManager",
                                androidx.recyclerview.widget.TextHelpers.g("配对状态变化：", name, " (", bluetoothDevice.getAddress(), ") - 状态: "));
                        switch (bondState) {
                            // Falling back to no bond is reported to the callback as a pairing
                            // failure that includes the device name.
                            case 10: {
                                AppLog.logJoined("❌ 设备配对失败或取消: ", name, "SystemBluetoothManager");
                                ConnectionCallback callback = manager.callback;
                                if (callback != null) {
                                    callback.onError("设备配对失败: " + name);
                                }
                                return;
                            }
                            case 11:
                                AppLog.logJoined("🔄 设备正在配对: ", name, "SystemBluetoothManager");
                                return;
                            // A completed bond notifies the callback first and then calls
                            // connectProfilesWithRetry, the same method ACL_CONNECTED uses, but
                            // without the audio-device or audioProfileConnected checks.
                            case 12: {
                                AppLog.logJoined("✅ 设备已配对成功: ", name, "SystemBluetoothManager");
                                ConnectionCallback callback = manager.callback;
                                if (callback != null) {
                                    callback.onBonded();
                                }
                                Log.d("SystemBluetoothManager", "配对成功，开始建立音频连接");
                                manager.connectProfilesWithRetry(bluetoothDevice);
                                return;
                            }
                            default:
                                return;
                        }
                    }
                    default:
                        break;
                }
                break;
            }
            case 12:
                // Only recognition-event broadcasts with a non-null event extra are handled; the
                // text extra may still be null.
                if (intent != null && "com.pelverex.ai.action.voice.RECOGNITION_EVENT".equals(intent.getAction())) {
                    String flag = intent.getStringExtra("event");
                    String flag2 = intent.getStringExtra("text");
                    if (flag != null) {
                        VoiceCommandView view = (VoiceCommandView) this.target;
                        switch (flag) {
                            case "started":
                                // started resets the hint lines, the pending-return flag and
                                // echoGuard, so wake detection is armed again for the new session.
                                view.cameraBusy = true;
                                view.actionButton.setText("识别中");
                                view.statusText.setText("正在识别语音...");
                                view.hintText.setText("");
                                view.hintText2.setText("");
                                view.isPendingReturnToIdle = false;
                                view.echoGuard = false;
                                Log.d("DraggableComponent", "语音识别开始");
                                break;
                            case "stopped":
                                view.cameraBusy = false;
                                // When audioFlag is set, only cameraBusy is cleared and the button
                                // and status text keep their current state.
                                if (view.audioFlag) {
                                    Log.d("DraggableComponent", "语音识别停止（直连命令模式，保护状态）");
                                    break;
                                }
                                view.actionButton.setText("语音");
                                view.statusText.setText("点击开始语音识别");
                                view.isPendingReturnToIdle = false;
                                view.echoGuard = false;
                                Log.d("DraggableComponent", "语音识别停止");
                                break;
                            case "partial":
                                if (flag2 != null && !flag2.isEmpty()) {
                                    view.hintText.setText("实时: ".concat(flag2));
                                    view.hintText.invalidate();
                                    // Suppression window: results are processed when
                                    // lastActionTime is unset (0 or less) or has been reached. For
                                    // example, with lastActionTime 5000 a result at 4800 is
                                    // skipped and one at 5000 is processed.
                                    if (view.lastActionTime <= 0L || System.currentTimeMillis() >= view.lastActionTime) {
                                        // Wake detection runs only while echoGuard is false. A
                                        // voiceprint mismatch leaves the switch at once, so that
                                        // partial text is not handled at all.
                                        if (!view.echoGuard && VoiceCommandView.containsWakeName(view, flag2)) {
                                            if (!VoiceCommandView.checkVoiceprintMatch(view)) {
                                                Log.i("DraggableComponent", "声纹不匹配，忽略Vosk候选唤醒词");
                                                break;
                                            }
                                            // On a match, echoGuard blocks further wake checks,
                                            // every pending delayHandler callback is dropped, and
                                            // an IdleActionRunnable with selector 1 is armed for
                                            // 8000 ms.
                                            view.echoGuard = true;
                                            view.delayHandler.removeCallbacksAndMessages(null);
                                            view.delayHandler.postDelayed(new IdleActionRunnable(view, 1), 8000L);
                                            Log.i("DraggableComponent", "检测到唤醒关键词，启动Azure预切换计时器: ".concat(flag2));
                                        }
                                        String cleanText = flag2.trim();
                                        // Partial results are throttled: the trimmed text must
                                        // have at least 3 characters, differ from pendingUtterance
                                        // and arrive at least 450 ms after the last handled one.
                                        // With startTime 1000, a result at 1300 is dropped, and
                                        // one at 1500 is handled and moves startTime to 1500.
                                        if (cleanText.length() >= 3 && !cleanText.equals(view.pendingUtterance)) {
                                            long currentTime = System.currentTimeMillis();
                                            if (currentTime - view.startTime >= 450L) {
                                                view.startTime = currentTime;
                                                view.pendingUtterance = cleanText;
                                                // The untrimmed text is passed on, with the flag
                                                // false here and true in the final branch.
                                                view.handleSpeech(flag2, false);
                                            }
                                        }
                                    } else {
                                        Log.d("DraggableComponent", "识别结果在抑制窗口内，跳过: ".concat(flag2));
                                    }
                                }
                                break;
                            case "error":
                                view.cameraBusy = false;
                                // A null text shows a fixed fallback message; an error does not
                                // reset echoGuard or the button text.
                                view.statusText.setText("识别错误: ".concat(flag2 == null ? "未知错误" : flag2));
                                Log.e("DraggableComponent", "语音识别错误: " + flag2);
                                break;
                            case "final":
                                if (flag2 != null && !flag2.isEmpty()) {
                                    view.hintText.setText("最终: ".concat(flag2));
                                    view.hintText.invalidate();
                                    // Final results share the suppression check with partial ones
                                    // but skip the length, repeat and 450 ms throttle. Handling
                                    // one also clears isPendingReturnToIdle.
                                    if (view.lastActionTime <= 0L || System.currentTimeMillis() >= view.lastActionTime) {
                                        // This is the same wake detection as for partial results,
                                        // so a final result can arm the 8000 ms timer even when no
                                        // partial result did.
                                        if (!view.echoGuard && VoiceCommandView.containsWakeName(view, flag2)) {
                                            if (!VoiceCommandView.checkVoiceprintMatch(view)) {
                                                Log.i("DraggableComponent", "声纹不匹配，忽略Vosk候选唤醒词");
                                                break;
                                            }
                                            view.echoGuard = true;
                                            view.delayHandler.removeCallbacksAndMessages(null);
                                            view.delayHandler.postDelayed(new IdleActionRunnable(view, 1), 8000L);
                                            Log.i("DraggableComponent", "检测到唤醒关键词，启动Azure预切换计时器: ".concat(flag2));
                                        }
                                        view.handleSpeech(flag2, true);
                                        view.isPendingReturnToIdle = false;
                                    } else {
                                        Log.d("DraggableComponent", "识别结果在抑制窗口内，跳过: ".concat(flag2));
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            case 13: {
                boolean logOpen = Melnovel.getSingle().logConfig.open;
                com.melnovel.melnovel.core.tools.DelayedTaskDispatcher dispatcher = com.melnovel.melnovel.core.tools.DelayedTaskDispatcherHolder.DISPATCHER;
                // Posts a TaskDispatcher built with this receiver and selector 23 to run 300 ms
                // later on the shared dispatcher's handler; if that handler is null, the broadcast
                // is dropped.
                TaskDispatcher task = new TaskDispatcher(this, 23);
                Handler handler = dispatcher.handler;
                if (handler != null) {
                    handler.postDelayed(task, 300L);
                }
                break;
            }
            default: {
                String action = intent.getAction();
                // The action is compared ignoring case, and the adapter state defaults to 0 when
                // missing. Work is posted to the worker only once BleSettings has a context.
                if (action != null && action.equalsIgnoreCase("android.bluetooth.adapter.action.STATE_CHANGED")) {
                    int currentState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", 0);
                    if (common.BleSettings.getInstance().context != null) {
                        // The state is handed, with this receiver, to the worker thread instead of
                        // being processed inside onReceive.
                        WorkerHolder.getInstance().postToWorker(new FontFamilyResult(this, currentState));
                    }
                }
                break;
            }
        }
    }

}
