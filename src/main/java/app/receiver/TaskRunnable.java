/*
 * Runs one of many deferred actions, chosen by an opcode, so that callers can hand work to a
 * Handler, an executor or runOnUiThread as a single Runnable. Each instance captures an opcode, a
 * target and two arguments at construction, and run() casts them to the types that opcode expects
 * before acting. All mutable state lives in the targets (activities, callbacks, the result cache),
 * not here. Several opcodes come in pairs that do the same connection step for
 * ConnectDeviceActivity and DeviceActivity. Those pairs differ only in the fields they touch and
 * the callback codes they pass on.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnovel.melnovel.Melnovel;
import com.melnovel.melnovel.core.interfaces.DecodeInterface;
import com.melnovel.melnovel.core.tools.ThreadDispatcher;
import com.melnovel.melnovel.platforms.inyoung.DecodeInYoung;
import com.pelverex.ai.AddAddressActivity;
import com.pelverex.ai.AfterSaleActivity;
import com.pelverex.ai.BloodLipidActivity;
import com.pelverex.ai.BloodPressureMelnovelActivity;
import com.pelverex.ai.BloodSugarActivity;
import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.CombinedResultCallback;
import com.pelverex.ai.CombinedResultTask2;
import com.pelverex.ai.ConnectDeviceActivity;
import com.pelverex.ai.ConnectDeviceTask;
import com.pelverex.ai.DeviceActivity;
import com.pelverex.ai.DeviceConnectCallback;
import com.pelverex.ai.DeviceEventDispatcher;
import com.pelverex.ai.DeviceSelectActivity;
import com.pelverex.ai.DeviceStatusRunnable;
import com.pelverex.ai.MultiTaskRunnable;
import com.pelverex.ai.SummaryCallback;
import com.pelverex.ai.TaskRunnable2;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.service.AiEarphoneDeviceManager;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.BluetoothScoManager;
import com.pelverex.ai.service.ConnectionDiagnostics;
import com.pelverex.ai.service.ResultCacheManager;
import com.pelverex.ai.service.ScreenEarphoneManager;
import com.pelverex.ai.service.TopicOutlineNode;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;

import AppLog.AppLogger;
import app.core.TaskHolder;
import app.dispatch2.MultiCallback;
import app.imagerec.ImageRecognitionBleHandler;
import L4.ComponentHolder;
import com.google.android.exoplayer2.analytics.AnalyticsCollector;
import com.google.android.exoplayer2.source.MediaSource;
import events.EventHub;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Runnable that performs one of several deferred actions, selected by {@code opcode},
 * on the target and the two arguments it was created with.
 */
public final class TaskRunnable implements Runnable {
  /**
   * Selects the branch in run(). Any value without its own case falls to the default branch, which
   * casts the target to DeviceSelectActivity.
   */
  public final int opcode;
  /**
   * The object the action works on. Its expected type depends on the opcode, and a mismatch throws
   * ClassCastException when run() casts it.
   */
  public final Object target;
  /**
   * First captured argument. Its meaning and type are fixed per opcode, for example a response
   * body for 18 or a countdown array for 5.
   */
  public final Object firstArg;
  /**
   * Second captured argument, cast in run() just like firstArg.
   */
  public final Object secondArg;

  /**
   * Stores the four values as given with no checks, so every type error only shows up later in
   * run().
   */
  public TaskRunnable(int op, Object target, Object a, Object b) {
    this.opcode = op;
    this.target = target;
    this.firstArg = a;
    this.secondArg = b;
  }

  /**
   * Fixes the opcode at 18. Here a is the transcription response body and b the previous task id;
   * c is not stored.
   */
  public TaskRunnable(TaskHolder holder, String a, String b, String c) {
    this.opcode = 18;
    this.target = holder;
    this.firstArg = a;
    this.secondArg = b;
  }

  @Override
  public final void run() {
    switch (opcode) {
      case 18: { // CombinedResultActivity - parse the 2.2 response and store the new task id
        String responseBody = (String) firstArg;
        String taskId = (String) secondArg;
        TaskHolder holder = (TaskHolder) target;
        CombinedResultActivity activity = (CombinedResultActivity) holder.target;
        // The status is set before parsing, so the user sees that the submit finished even if
        // parsing fails below.
        activity.statusText.setText("2.2提交转写任务完成");
        try {
          Gson gson = new Gson();
          // Gson returns null for a null or empty body, which the null check covers. A body
          // without a data member leaves the activity's taskId unchanged.
          JsonObject responseJson = gson.fromJson(responseBody, JsonObject.class);
          if (responseJson != null && responseJson.has("data")) {
            JsonObject dataObj = responseJson.getAsJsonObject("data");
            // Example: a body {"data":{"taskId":"t2"}} with secondArg "t1" sets activity.taskId to
            // "t2" and calls store("t2", "t1"), new id first and old id second.
            if (dataObj.has("taskId")) {
              String newTaskId = dataObj.get("taskId").getAsString();
              activity.taskId = newTaskId;
              activity.statusText.setText("2.2获取到新TaskId: " + newTaskId);
              activity.taskIdCache.cacheTaskId(newTaskId, taskId);
            }
          }
        } catch (Exception e) {
          // Malformed JSON, or a data member that is not an object, ends up here and replaces the
          // status text with the error message.
          activity.statusText.setText("解析2.2响应失败: " + e.getMessage());
        }
        // Runs after both the success and the failure path, so the follow-up step with code 6 is
        // always posted.
        activity.runOnUiThread(new CombinedResultTask2(activity, 6));
        break;
      }
      case 21: { // ConnectDeviceActivity - start classic pairing after the BLE link is released
        UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
        ConnectDeviceActivity activity = (ConnectDeviceActivity) target;
        // The activity may have closed, or the classic handoff may have been cancelled, while this
        // runnable was waiting. All four conditions must hold before pairing starts.
        if (!activity.isFinishing() && !activity.isDestroyed()
            && activity.classicActive && activity.classicAddress != null) {
          // The start time is recorded first, then the pair request is sent to the address in
          // secondArg, then polling begins. Case 24 keeps the same order.
          activity.classicStartTime = System.currentTimeMillis();
          ConnectionDiagnostics.step("classic.bleHandoff", "pair after disconnect");
          BluetoothScoManager bluetoothManager = (BluetoothScoManager) firstArg;
          bluetoothManager.connectDevice((String) secondArg);
          activity.beginClassicBluetoothPolling();
        } else {
          // Clears restorePending when the handoff is dropped, so the activity does not keep
          // waiting for it.
          activity.restorePending = false;
        }
        break;
      }
      case 2: {
        // Passes both runnables through to the dispatcher unchanged.
        Runnable firstTask = (Runnable) firstArg;
        Runnable secondTask = (Runnable) secondArg;
        ((ThreadDispatcher) target).runThenPost(firstTask, secondTask);
        break;
      }
      case 24: { // DeviceActivity - start classic pairing after the BLE link is released
        UUID serviceUuid = DeviceActivity.NORDIC_UART_SERVICE_UUID;
        // Same handoff as case 21, but uses DeviceActivity's waitingForClassic and pendingMac
        // fields and ends by calling scheduleRetry instead of polling.
        DeviceActivity activity = (DeviceActivity) target;
        if (!activity.isFinishing() && !activity.isDestroyed()
            && activity.waitingForClassic && activity.pendingMac != null) {
          activity.classicWaitStart = System.currentTimeMillis();
          ConnectionDiagnostics.step("classic.bleHandoff", "pair after disconnect");
          BluetoothScoManager bluetoothManager = (BluetoothScoManager) firstArg;
          bluetoothManager.connectDevice((String) secondArg);
          activity.scheduleRetry();
        } else {
          // Mirrors case 21: a dropped handoff clears bleRestorePending.
          activity.bleRestorePending = false;
        }
        break;
      }
      case 20: { // ConnectDeviceActivity - start the Melnovel SDK scan
        ConnectDeviceActivity activity = (ConnectDeviceActivity) target;
        // A false reconnecting flag means the connection was cancelled, so the scan and its
        // 10-second follow-up are both skipped.
        if (!activity.reconnecting) {
          Log.d("ConnectDeviceActivity", "用户已取消连接，跳过Yasee SDK扫描");
          return;
        }
        // getAdapter() returns null on devices without Bluetooth, so the discovery check is
        // guarded. An ongoing classic discovery is cancelled before the scan starts.
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && adapter.isDiscovering()) {
          Log.w("ConnectDeviceActivity", "经典蓝牙发现仍在运行，强制取消后启动Yasee扫描");
          adapter.cancelDiscovery();
        }
        // The device name in firstArg is pushed into the app's BLE config before the scan, so the
        // scan uses it.
        String currentday = (String) firstArg;
        App.getInstance().updateBleConfigDeviceName(currentday);
        // A failure to refresh the SDK context is only logged; the scan still starts.
        try {
          Melnovel.getSingle().setContext(activity.getApplicationContext());
        } catch (Exception e) {
          com.baidu.mapapi.map.f_2.t(e, new StringBuilder("刷新Yasee SDK Context失败: "), "ConnectDeviceActivity");
        }
        UrineAnalyzerManager device = (UrineAnalyzerManager) secondArg;
        device.startScan();
        // new Handler() binds to the calling thread's Looper, so this case must run on a thread
        // that has one, such as the main thread. ConnectDeviceTask with code 2 then runs on that
        // thread after 10000 ms.
        Handler handler = new Handler();
        handler.postDelayed(new ConnectDeviceTask(activity, device, 2), 10000L);
        break;
      }
      case 28: {
        // Hands the name and device to DeviceSelectActivity's static setup unchanged.
        DeviceSelectActivity activity = (DeviceSelectActivity) target;
        String currentday = (String) firstArg;
        UrineAnalyzerManager device = (UrineAnalyzerManager) secondArg;
        DeviceSelectActivity.runMelnovelConnectSetup(activity, currentday, device);
        break;
      }
      case 23: { // ConnectDeviceActivity - GATT connected, continue by equipment kind
        // The target is the connect callback; the activity is read from it.
        ConnectDeviceActivity activity = (ConnectDeviceActivity) ((DeviceConnectCallback) target).activity;
        // The reconnecting flag, loading dialog and scan timeout are reset for every equipment
        // kind before branching. Later branches turn reconnecting and the dialog back on when they
        // start another async step.
        activity.reconnecting = false;
        activity.dismissLoadingDialog();
        activity.cancelScanTimeout();
        // Kind 6 needs no further BLE work: the stored target device is cleared and the device
        // screen opens.
        if (App.getInstance().getEquipmentKind() == 6) {
          Toast.makeText(activity, "护眼仪连接成功，正在进入页面", Toast.LENGTH_SHORT).show();
          activity.resetEyeMassagerState();
          activity.navigateByEquipmentKind();
        } else {
          int equipmentKind = App.getInstance().getEquipmentKind();
          BluetoothDevice device = (BluetoothDevice) firstArg;
          // Kind 8 reads the app-wide BleConnectionManager, while kind 9 below uses the one passed
          // in secondArg.
          if (equipmentKind == 8) {
            BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
            if (bleManager != null && bleManager.isConnected()) {
              BluetoothGatt gatt = bleManager.gatt;
              if (gatt == null) {
                Toast.makeText(activity, "GATT连接异常", Toast.LENGTH_SHORT).show();
              } else {
                // getServices() reflects completed service discovery. A null or empty list stops
                // here with a toast, and no manager is created.
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null || services.isEmpty()) {
                  Toast.makeText(activity, "未发现服务，无法查询耳机信息", Toast.LENGTH_SHORT).show();
                } else {
                  activity.scanSession = new AiEarphoneDeviceManager(bleManager);
                  // If the characteristics cannot be set up, the manager is dropped and the flow
                  // falls back to the classic Bluetooth path with the same device.
                  if (!activity.scanSession.initCharacteristics(services)) {
                    activity.scanSession = null;
                    Log.w("ConnectDeviceActivity", "AI耳机管理器初始化失败，回退到直接连接经典蓝牙");
                    activity.startClassicBluetoothFlowBeforeSuccessDialog(device);
                  } else {
                    // The manager is registered app-wide and the busy state restored before the
                    // request goes out, because the reply arrives through connectRequest.
                    App.getInstance().setAiEarphoneDeviceManager(activity.scanSession);
                    activity.showLoadingDialog();
                    activity.reconnecting = true;
                    AiEarphoneDeviceManager manager = activity.scanSession;
                    // The callback captures the activity and device with code 21 and is attached
                    // before requestEarphoneInfo, so a reply cannot arrive before the callback is
                    // set.
                    manager.connectRequest = new MultiCallback(activity, false, device, 21);
                    manager.requestEarphoneInfo();
                  }
                }
              }
            } else {
              Toast.makeText(activity, "BLE连接已断开，无法查询耳机信息", Toast.LENGTH_SHORT).show();
            }
          } else if (App.getInstance().getEquipmentKind() == 9) {
            Log.d("ConnectDeviceActivity", "带屏耳机开始握手: ".concat(activity.getDeviceName(device)));
            BleConnectionManager bleManager = (BleConnectionManager) secondArg;
            if (bleManager == null || !bleManager.isConnected()) {
              Toast.makeText(activity, "BLE连接已断开，无法继续", Toast.LENGTH_SHORT).show();
            } else {
              BluetoothGatt gatt = bleManager.gatt;
              if (gatt == null) {
                Toast.makeText(activity, "GATT连接异常", Toast.LENGTH_SHORT).show();
              } else {
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null || services.isEmpty()) {
                  Toast.makeText(activity, "未发现服务，无法握手", Toast.LENGTH_SHORT).show();
                } else {
                  activity.showLoadingDialog();
                  activity.reconnecting = true;
                  ScreenEarphoneManager manager = ScreenEarphoneManager.create(bleManager, services,
                      new sytafen.retrofit2.MultiCallbackHolder(activity, false, device, 20));
                  // A null manager means creation failed. The busy state set just above is undone
                  // and an error toast is shown.
                  if (manager == null) {
                    activity.reconnecting = false;
                    activity.dismissLoadingDialog();
                    Toast.makeText(activity, "未找到 0xFF30/0xFF31 控制服务", Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else {
            // Any other equipment kind goes straight to the classic Bluetooth flow.
            activity.startClassicBluetoothFlowBeforeSuccessDialog(device);
          }
        }
        break;
      }
      case 27: { // DeviceActivity - GATT connected, continue by equipment kind
        // Same flow as case 23, but for DeviceActivity: it uses the connecting flag, scanHelper,
        // connectClassicDevice and callback codes 23 and 21.
        DeviceActivity activity = (DeviceActivity) ((DeviceConnectCallback) target).activity;
        activity.connecting = false;
        activity.dismissWaitingDialog();
        activity.cancelTimeout();
        if (App.getInstance().getEquipmentKind() == 6) {
          Toast.makeText(activity, "护眼仪连接成功，正在进入页面", Toast.LENGTH_SHORT).show();
          // Kind 6 clears targetDevice directly; ConnectDeviceActivity uses clearTargetDevice()
          // instead.
          activity.targetDevice = null;
          activity.openDeviceScreen();
        } else {
          int equipmentKind = App.getInstance().getEquipmentKind();
          BluetoothDevice device = (BluetoothDevice) firstArg;
          if (equipmentKind == 8) {
            BleConnectionManager bleManager = App.getInstance().getBleConnectionManager();
            if (bleManager != null && bleManager.isConnected()) {
              BluetoothGatt gatt = bleManager.gatt;
              if (gatt == null) {
                Toast.makeText(activity, "GATT连接异常", Toast.LENGTH_SHORT).show();
              } else {
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null || services.isEmpty()) {
                  Toast.makeText(activity, "未发现服务", Toast.LENGTH_SHORT).show();
                } else {
                  activity.scanHelper = new AiEarphoneDeviceManager(bleManager);
                  if (!activity.scanHelper.initCharacteristics(services)) {
                    activity.scanHelper = null;
                    Log.w("DeviceActivity", "AI耳机管理器初始化失败，回退到直接连接经典蓝牙");
                    activity.onDeviceConnected(device);
                  } else {
                    App.getInstance().setAiEarphoneDeviceManager(activity.scanHelper);
                    activity.showLoadingDialog();
                    activity.connecting = true;
                    AiEarphoneDeviceManager manager = activity.scanHelper;
                    // Code 23 routes the earphone-info reply back to DeviceActivity's handling.
                    manager.connectRequest = new MultiCallback(activity, false, device, 23);
                    manager.requestEarphoneInfo();
                  }
                }
              }
            } else {
              Toast.makeText(activity, "BLE连接已断开，无法查询耳机信息", Toast.LENGTH_SHORT).show();
            }
          } else if (App.getInstance().getEquipmentKind() == 9) {
            Log.d("DeviceActivity", "带屏耳机开始握手: ".concat(activity.getDeviceName(device)));
            BleConnectionManager bleManager = (BleConnectionManager) secondArg;
            if (bleManager == null || !bleManager.isConnected()) {
              Toast.makeText(activity, "BLE连接已断开，无法继续", Toast.LENGTH_SHORT).show();
            } else {
              BluetoothGatt gatt = bleManager.gatt;
              if (gatt == null) {
                Toast.makeText(activity, "GATT连接异常", Toast.LENGTH_SHORT).show();
              } else {
                List<BluetoothGattService> services = gatt.getServices();
                if (services == null || services.isEmpty()) {
                  Toast.makeText(activity, "未发现服务，无法握手", Toast.LENGTH_SHORT).show();
                } else {
                  activity.showLoadingDialog();
                  activity.connecting = true;
                  ScreenEarphoneManager manager = ScreenEarphoneManager.create(bleManager, services,
                      new sytafen.retrofit2.MultiCallbackHolder(activity, false, device, 21));
                  // Undoes the connecting flag and the waiting dialog when no manager was created.
                  if (manager == null) {
                    activity.connecting = false;
                    activity.dismissWaitingDialog();
                    Toast.makeText(activity, "未找到 0xFF30/0xFF31 控制服务", Toast.LENGTH_LONG).show();
                  }
                }
              }
            }
          } else {
            // Any other equipment kind goes to the classic connection with the connected device.
            activity.onDeviceConnected(device);
          }
        }
        break;
      }
      case 0: { // hand the updated period queue to the result handler
        ActivityHolder holder = (ActivityHolder) target;
        // firstArg supplies the period values; secondArg is the reading period. The collector
        // rebuilds its period queue from them, keeping the selected period when one is set.
        com.google.common.collect.ImmutableList values = ((com.google.common.collect.ImmutableList.Builder) firstArg).build();
        AnalyticsCollector collector = holder.collector;
        collector.updateMediaPeriodQueueInfo(values, (MediaSource.MediaPeriodId) secondArg);
        break;
      }
      case 17: { // CombinedResultActivity - store the title, generate one if it is empty
        CombinedResultActivity activity = ((SummaryCallback) target).activity;
        // Results that arrive after the activity started closing are ignored.
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        String title = (String) firstArg;
        // The title is stored even when it is null or empty. In that case generation is started
        // with the holder from secondArg.
        activity.title = title;
        if (title == null || title.isEmpty()) {
          activity.generateTitle((ComponentHolder) secondArg);
        }
        break;
      }
      case 16: { // CombinedResultActivity - keep polling or show the failure
        SummaryCallback callback = (SummaryCallback) target;
        Pattern pattern = CombinedResultActivity.speakerTagPattern;
        CombinedResultActivity activity = callback.activity;
        String error = (String) firstArg;
        // A busy error is not treated as a failure: transcription stays on and polling continues
        // with the task id from secondArg.
        if (AppUtils.isErrorBusy(error)) {
          activity.isTranscribing = true;
          CombinedResultActivity.pollTaskResult(activity, (String) secondArg);
        } else {
          // The delayed task is cancelled before the UI is reset, so no further poll fires after
          // the failure is shown.
          activity.cancelDelayedTask();
          activity.isTranscribing = false;
          activity.progressBar.setVisibility(View.GONE);
          activity.startButton.setEnabled(true);
          activity.hideLoadingPanel();
          activity.resultText.setText("获取转写和摘要结果失败: " + error);
          activity.statusText.setText("转写和摘要结果获取失败: " + error);
        }
        break;
      }
      case 1: { // EmojiCompat font loading on the background executor
        ImageRecognitionBleHandler handler = (ImageRecognitionBleHandler) target;
        kotlin.reflect.d_2 listener = (kotlin.reflect.d_2) firstArg;
        ThreadPoolExecutor executor = (ThreadPoolExecutor) secondArg;
        try {
          // The config is built from the handler's target, which is cast to Context.
          androidx.emoji2.text.FontRequestEmojiCompatConfig provider = androidx.emoji2.text.DefaultEmojiCompatConfig.create((Context) handler.target);
          // A missing provider is thrown so that it goes through the same catch path as any other
          // failure.
          if (provider == null) {
            throw new RuntimeException("EmojiCompat font provider not available on this device.");
          }
          // The font is loaded on the given executor; a failure reaches the listener, and the
          // executor is shut down once loading has ended either way.
          provider.setLoadingExecutor(executor);
          provider.registerInitCallback(new androidx.emoji2.text.EmojiCompat.InitCallback() {
            @Override
            public void onInitialized() {
              executor.shutdown();
            }

            @Override
            public void onFailed(Throwable throwable) {
              try {
                listener.w(throwable);
              } finally {
                executor.shutdown();
              }
            }
          });
          androidx.emoji2.text.EmojiCompat.init(provider);
        } catch (Throwable th) {
          // Any Throwable is reported to the listener and the executor is shut down. On success
          // the executor stays in use by the loader.
          listener.w(th);
          executor.shutdown();
        }
        break;
      }
      case 13: {
        // Updates the mind-map cache with kind 1 for the activity held as the callback's
        // secondary.
        MultiCallback callback = (MultiCallback) target;
        CombinedResultActivity activity = (CombinedResultActivity) callback.secondary;
        activity.cacheManager.updateMindMapJson(1, (String) firstArg, (String) secondArg);
        break;
      }
      case 14: {
        // Same kind-1 mind-map update as case 13, reached through a CombinedResultCallback.
        CombinedResultCallback callback = (CombinedResultCallback) target;
        callback.activity.cacheManager.updateMindMapJson(1, (String) firstArg, (String) secondArg);
        break;
      }
      case 15: {
        // Identical to case 14.
        CombinedResultCallback callback = (CombinedResultCallback) target;
        callback.activity.cacheManager.updateMindMapJson(1, (String) firstArg, (String) secondArg);
        break;
      }
      case 9: {
        // The only mind-map update that passes kind 0, with the activity as the direct target.
        CombinedResultActivity activity = (CombinedResultActivity) target;
        activity.cacheManager.updateMindMapJson(0, (String) firstArg, (String) secondArg);
        break;
      }
      case 10: {
        CombinedResultCallback callback = (CombinedResultCallback) target;
        // Passes firstArg as the key and secondArg as the summary to the cache.
        String summary = (String) secondArg;
        callback.activity.cacheManager.updateSummary((String) firstArg, summary);
        break;
      }
      case 11: {
        // Identical to case 10.
        CombinedResultCallback callback = (CombinedResultCallback) target;
        String summary = (String) secondArg;
        callback.activity.cacheManager.updateSummary((String) firstArg, summary);
        break;
      }
      case 12: { // ResultCacheManager - update the cached title
        CombinedResultCallback callback = (CombinedResultCallback) target;
        ResultCacheManager cacheManager = callback.activity.cacheManager;
        // The whole map is loaded, one node is changed, and the whole map is written back.
        Map<String, TopicOutlineNode> cacheMap = cacheManager.loadCacheMap();
        String googleOpenId = (String) firstArg;
        TopicOutlineNode node = cacheMap.get(googleOpenId);
        // A missing key only logs the error, and nothing is persisted.
        if (node == null) {
          AppLogger.logWithValue("更新标题失败，未找到缓存结果: ", googleOpenId, "ResultCacheManager");
        } else {
          String category = (String) secondArg;
          // A null category is stored as an empty string. The timestamp is refreshed on every
          // successful update.
          String safeCategory = category == null ? "" : category;
          node.category = safeCategory;
          node.timestamp = System.currentTimeMillis();
          cacheManager.persistCacheMap(cacheMap);
          Log.i("ResultCacheManager", "标题缓存已更新: " + googleOpenId);
        }
        break;
      }
      case 19: { // ConnectDeviceActivity - connect the BLE device while the activity is alive
        UUID serviceUuid = ConnectDeviceActivity.melnovelServiceUuid;
        ConnectDeviceActivity activity = (ConnectDeviceActivity) target;
        // The BLE connect is skipped once the activity is finishing or destroyed.
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        BleConnectionManager device = (BleConnectionManager) firstArg;
        device.connect((BluetoothDevice) secondArg);
        break;
      }
      case 5: { // AfterSaleActivity - filter after-sale orders once all requests are done
        DeviceEventDispatcher dispatcher = (DeviceEventDispatcher) target;
        // Several callbacks share a one-element counter. Each call takes one away, and only the
        // call that brings it to exactly 0 filters the list. Example: with 3 pending requests,
        // only the third completion filters. Any call after that drives the counter below 0 and
        // never matches again. The count is taken under the array's lock, as the callbacks run on
        // several OkHttp threads.
        int[] remaining = (int[]) firstArg;
        int left;
        synchronized (remaining) {
          left = --remaining[0];
        }
        if (left == 0) {
          int opcode = AfterSaleActivity.DEFAULT_FLAG;
          AfterSaleActivity activity = (AfterSaleActivity) dispatcher.owner;
          List<Order> afterSaleOrders = new ArrayList<>();
          // The list read here comes from the call that reaches 0.
          ArrayList<Order> orders = (ArrayList<Order>) secondArg;
          for (Order order : orders) {
            String status = order.getRefundStatus();
            Log.d("AfterSale", "  过滤: id=" + order.getId() + ", refundStatus=" + status);
            // An order is kept only if its refund status parses to an integer from 1 to 8. For
            // example "3" is kept, while "0", "9", "abc" and " 3" are dropped; " 3" is dropped
            // because parseInt rejects the space.
            if (status != null && !status.isEmpty() && !"0".equals(status)) {
              try {
                int val = Integer.parseInt(status);
                if (val >= 1 && val <= 8) {
                  afterSaleOrders.add(order);
                }
              } catch (NumberFormatException e) {
              }
            }
          }
          Log.d("AfterSale", "售后订单数: " + afterSaleOrders.size());
          // The filtered list goes to the UI thread with code 5, even when it is empty.
          activity.runOnUiThread(new TaskRunnable2(activity, 5, afterSaleOrders));
        }
        break;
      }
      case 3: {
        // Passes the bytes and the parser through to the decoder unchanged.
        byte[] data = (byte[]) firstArg;
        DecodeInterface parser = (DecodeInterface) secondArg;
        ((DecodeInYoung) target).alpha(data, parser);
        break;
      }
      case 6: { // BloodLipidActivity - show the device status
        String statusText = BloodLipidActivity.TAG;
        BloodLipidActivity activity = (BloodLipidActivity) target;
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        String text = (String) firstArg;
        // The checks run in this order. Text containing 请插入试纸 clears stripInPlace; otherwise text
        // containing 滴血 or 检测 sets it; any other text leaves the flag unchanged.
        if (text.contains("请插入试纸")) {
          activity.stripInPlace = false;
        } else if (text.contains("滴血") || text.contains("检测")) {
          activity.stripInPlace = true;
        }
        StringBuilder info = new StringBuilder();
        // secondArg comes first and the text second, joined by " - ". For example "A" and "B" give
        // "检测状态: A - B". If both are empty, the label is left unchanged.
        String inyoung = (String) secondArg;
        if (!inyoung.isEmpty()) {
          info.append(inyoung);
        }
        if (!text.isEmpty()) {
          if (info.length() > 0) {
            info.append(" - ");
          }
          info.append(text);
        }
        if (info.length() > 0) {
          activity.statusLabel.setText("检测状态: " + info);
        }
        // Text containing 滴血不足 also contains 滴血, so stripInPlace is already true when the dialog
        // is shown.
        if (text.contains("滴血不足")) {
          activity.showDripInsufficient(text);
        }
        break;
      }
      case 7: { // BloodPressureMelnovelActivity - show the device status
        String tagText = BloodPressureMelnovelActivity.TAG;
        BloodPressureMelnovelActivity activity = (BloodPressureMelnovelActivity) target;
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        StringBuilder info = new StringBuilder();
        // Unlike case 6, firstArg comes first here and secondArg second, with the same " - " join
        // and the same handling of empty values.
        String status = (String) firstArg;
        if (!status.isEmpty()) {
          info.append(status);
        }
        String tag = (String) secondArg;
        if (!tag.isEmpty()) {
          if (info.length() > 0) {
            info.append(" - ");
          }
          info.append(tag);
        }
        if (info.length() > 0) {
          activity.statusText.setText("检测状态: " + info.toString());
        }
        break;
      }
      case 8: { // BloodSugarActivity - show the device status
        String tagText = BloodSugarActivity.TAG;
        BloodSugarActivity activity = (BloodSugarActivity) target;
        if (activity.isFinishing() || activity.isDestroyed()) {
          return;
        }
        StringBuilder info = new StringBuilder();
        // Same joining as case 7, written to detectStatusView instead.
        String status = (String) firstArg;
        if (!status.isEmpty()) {
          info.append(status);
        }
        String tag = (String) secondArg;
        if (!tag.isEmpty()) {
          if (info.length() > 0) {
            info.append(" - ");
          }
          info.append(tag);
        }
        if (info.length() > 0) {
          activity.detectStatusView.setText("检测状态: " + info.toString());
        }
        break;
      }
      case 22: { // ConnectDeviceActivity - control channel connected, connect the audio
        // The activity is read from the handshake callback's field c.
        ConnectDeviceActivity activity = (ConnectDeviceActivity) ((sytafen.retrofit2.MultiCallbackHolder) target).c;
        activity.reconnecting = false;
        activity.dismissLoadingDialog();
        Toast.makeText(activity, "控制通道已连接，正在连接音频", Toast.LENGTH_SHORT).show();
        String classicMac = (String) firstArg;
        // A null or blank classic MAC skips the audio connection and opens the screen-earphone
        // page directly.
        if (classicMac != null && !classicMac.trim().isEmpty()) {
          BluetoothScoManager bluetoothManager = App.getInstance().getSystemBluetoothManager();
          // Without a system Bluetooth manager the audio step is skipped and the page opens
          // anyway.
          if (bluetoothManager == null) {
            activity.navigateToScreenEarphone();
          } else {
            // Enabling is only requested. The audio connection still runs 600 ms later on
            // mainHandler whether or not the adapter has come up; DeviceActivity's case passes
            // code 3 instead of 0.
            if (!bluetoothManager.adapterEnabled) {
                bluetoothManager.enableBluetooth();
            }
            activity.mainHandler.postDelayed(new MultiTaskRunnable(activity,bluetoothManager, classicMac, (BluetoothDevice) secondArg,0), 600L);
          }
        } else {
          Log.w("ConnectDeviceActivity", "带屏耳机没有经典 MAC，跳过音频连接");
          activity.navigateToScreenEarphone();
        }
        break;
      }
      case 25: { // DeviceActivity - start the Melnovel SDK scan
        DeviceActivity activity = (DeviceActivity) target;
        // Same as case 20 but gated on the connecting flag and without a log. DeviceStatusRunnable
        // with code 0 runs 10000 ms after the scan starts.
        if (!activity.connecting) {
          return;
        }
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter != null && adapter.isDiscovering()) {
          adapter.cancelDiscovery();
        }
        String currentday = (String) firstArg;
        App.getInstance().updateBleConfigDeviceName(currentday);
        try {
          Melnovel.getSingle().setContext(activity.getApplicationContext());
        } catch (Exception e) {
          com.baidu.mapapi.map.f_2.t(e, new StringBuilder("刷新Yasee SDK Context失败: "), "DeviceActivity");
        }
        UrineAnalyzerManager device = (UrineAnalyzerManager) secondArg;
        device.startScan();
        Handler handler = new Handler();
        handler.postDelayed(new DeviceStatusRunnable(activity, device, 0), 10000L);
        break;
      }
      case 26: { // DeviceActivity - control channel connected, connect the audio
        // Mirrors case 22 for DeviceActivity, using connecting, dismissWaitingDialog and
        // openScreenEarphone.
        DeviceActivity activity = (DeviceActivity) ((sytafen.retrofit2.MultiCallbackHolder) target).c;
        activity.connecting = false;
        activity.dismissWaitingDialog();
        Toast.makeText(activity, "控制通道已连接，正在连接音频", Toast.LENGTH_SHORT).show();
        String classicMac = (String) firstArg;
        if (classicMac != null && !classicMac.trim().isEmpty()) {
          BluetoothScoManager bluetoothManager = App.getInstance().getSystemBluetoothManager();
          if (bluetoothManager == null) {
            activity.openScreenEarphone();
          } else {
            if (!bluetoothManager.adapterEnabled) {
              bluetoothManager.enableBluetooth();
            }
            activity.mainHandler.postDelayed(new MultiTaskRunnable(activity,bluetoothManager, classicMac, (BluetoothDevice) secondArg,3), 600L);
          }
        } else {
          Log.w("DeviceActivity", "带屏耳机没有经典 MAC，跳过音频连接");
          activity.openScreenEarphone();
        }
        break;
      }
      case 4: { // AddAddressActivity - submit the address JSON
        int opcode = AddAddressActivity.DEFAULT_VALUE;
        AddAddressActivity dataProcessHandler = (AddAddressActivity) target;
        // The JSON in secondArg is sent as a string together with firstArg. The result goes to a
        // new dispatcher built with code 2.
        String message = ((JSONObject) secondArg).toString();
        DeviceEventDispatcher dispatcher = new DeviceEventDispatcher(dataProcessHandler, 2);
        AppUtils.startTask((String) firstArg, message, dispatcher);
        break;
      }
      default: {
        // Handles every opcode not listed above, including negative ones. The target is cast to
        // DeviceSelectActivity and firstArg to the Bluetooth manager.
        BluetoothScoManager bluetoothManager = (BluetoothScoManager) firstArg;
        DeviceSelectActivity.connectClassicBluetooth((DeviceSelectActivity) target, bluetoothManager, (String) secondArg);
        break;
      }
    }
  }
}
