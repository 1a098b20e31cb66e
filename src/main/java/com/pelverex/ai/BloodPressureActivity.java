/*
 * Drives one blood-pressure reading over Bluetooth LE and turns the result into an AI advice
 * request. A tap on measure goes through startMeasurement to the permission checks, then
 * startScan, connectDevice and startHandshake. Each step moves connectState forward and arms a
 * Handler timeout, and handleConnectionError either retries after a short delay, up to three
 * times, or resets through setMeasureErrorPlaceholder. Notification bytes go to parseFrames, which
 * rebuilds CRC-checked frames for handleFrame, and handleFrame posts its results to the UI thread.
 * The chosen test person is kept in SharedPreferences, and startAiAdvice copies the readings and
 * person data into a background request while it opens the diagnosis screen.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import app.ble.BleGattCallback;
import app.ble.ScanCallbackAdapter;
import app.ui.dispatch.DispatchTask;
import compat.PermissionCompat;
import refreshReviews.MessageCodeMapper;
import strings.StringUtil;

import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.App;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps all measurement, connection and advice state in public fields, which it shares with the
 * helper objects that are built with this activity as an argument.
 */
public class BloodPressureActivity extends BaseActivity {
    public static final UUID SERVICE_UUID = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    public static final UUID NOTIFY_CHARACTERISTIC_UUID = UUID.fromString("0000FFF6-0000-1000-8000-00805F9B34FB");
    public static final UUID AF30_CHARACTERISTIC_UUID = UUID.fromString("0000AF30-0000-1000-8000-00805F9B34FB");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor, the one written to
     * turn notifications on for a characteristic.
     */
    public static final UUID CLIENT_CONFIG_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    /**
     * Built once in onCreate with long timeouts; recognizeTongue uses it through a blocking
     * execute call.
     */
    public OkHttpClient httpClient;

    public TextView statusText;
    public TextView systolicText;
    public TextView diastolicText;
    public TextView pulseText;
    public TextView stateLabel;
    public TextView adviceText;
    public TextView measureButton;
    public TextView settingsButton;
    public ImageView tongueImage;
    public BloodPressureGaugeView gaugeView;
    public CardView tongueCard;
    public TextView personLabel;
    public View adviceOverlay;
    public ImageButton helpButton;
    public ImageButton voiceToggleButton;
    public com.pelverex.ai.service.DeviceConnectHandler markdownRenderer;
    public com.pelverex.ai.service.AiAdviceSpeechHelper aiHelper;
    public TextView historyButton;
    public TextView aboutButton;
    public View loadingView;
    public ScrollView adviceScroll;
    public TextView adviceBody;
    public AlertDialog manageDialog;  // 管理测试人弹窗
    public TextView tongueRetakeText;
    public boolean voiceEnabled = true;  // 语音播报开关
    public String currentAdvice = "";     // 当前AI建议文本
    /**
     * Both launchers are registered in onCreate because registerForActivityResult must run before
     * the activity is started. They share BloodPressureCameraCallback and are told apart by modes
     * 0 and 1.
     */
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher pickerLauncher;
    public String pendingTag = null;

    public BluetoothAdapter bluetoothAdapter;
    public BluetoothLeScanner leScanner;
    /**
     * gatt and writeCharacteristic go together: startMeasurement skips connecting only when both
     * are non-null, and closeGatt nulls both.
     */
    public BluetoothGatt gatt;
    public BluetoothGattCharacteristic writeCharacteristic;
    /** The characteristic measurements are notified on, stored once services are discovered. */
    public BluetoothGattCharacteristic measurementCharacteristic;
    /**
     * foundDevice is cleared whenever a scan starts. selectedDevice picks the path in
     * startMeasurement: null means scan, non-null means connect or handshake.
     */
    public BluetoothDevice foundDevice;
    public BluetoothDevice selectedDevice;

    /**
     * Every timeout and retry task is posted here, so it runs on the main thread and can be
     * removed with removeCallbacks before it fires.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Posted 15 s after a scan starts. startScan, stopScan and onCreate remove any pending one
     * first, so at most one is queued.
     */
    public BloodPressureTask scanTimeoutTask;

    /**
     * Holds raw notification bytes until parseFrames can cut out a whole frame. parseFrames locks
     * the activity while it uses the buffer, and closeGatt empties it so a half frame never
     * carries over into the next connection.
     */
    public final ArrayList<Byte> receiveBuffer = new ArrayList<>();

    // 连接超时（12s）任务
    public BloodPressureTask connectTimeoutTask;
    /**
     * Removed wherever a scan starts or stops, so a pending restart is never left queued beside a
     * scan started by another path.
     */
    public BloodPressureTask scanRestartTask;
    /**
     * Cleared through cancelNotifyTimeout in closeGatt, handleConnectionError,
     * setMeasureErrorPlaceholder and onCreate.
     */
    public BloodPressureTask notifyTimeoutTask;

    /**
     * Set to 1 on reset and on errors, 2 when a scan starts, 3 while connecting and 4 during the
     * handshake.
     */
    public int connectState = 1;                    // 当前连接状态
    public String pendingCommand = "";               // 最近发出的命令名称
    public boolean measuring = false;                // 是否正在测量中
    public String adviceResult = "";                 // AI建议结果文本
    public boolean adviceLoading = false;            // AI建议是否正在加载
    public String adviceKey = null;                  // AI建议缓存key
    public String adviceRaw = "";                    // AI建议原始响应
    /**
     * Integer.MIN_VALUE marks "no value". It is restored whenever a scan starts or a retry drops
     * the selected device.
     */
    public int lastPressure = Integer.MIN_VALUE;
    public boolean measurementStarted = false;       // 测量流程是否已开始
    public boolean measurementComplete = false;      // 本轮测量是否已完成
    public boolean disconnectedMidway = false;       // 是否在测量过程中断开连接
    /**
     * Raised in closeGatt just before disconnect, and lowered again only in connectDevice, before
     * the new connectGatt call.
     */
    public boolean gattClosing = false;              // GATT 正在主动关闭
    /**
     * Reset only when startMeasurement is called with isReconnect false. handleConnectionError
     * increments it before each retry, so three retries happen and the fourth error ends the
     * measurement.
     */
    public int retryCount = 0;                       // 当前重试次数（最多3次）

    /**
     * Written as the fourth frame byte by startHandshake; it has the same value as the second
     * header byte that sendCommand always writes.
     */
    private static final int CMD_HANDSHAKE = 176;       // 握手指令

    // 测量结果数据
    public int systolic = 0;        // 收缩压 mmHg
    public int diastolic = 0;       // 舒张压 mmHg
    public int pulse = 0;           // 脉搏 次/分
    public String personId = null;  // 当前测试人ID
    public String personName = null;  // 当前测试人姓名
    public String personGender = null; // 当前测试人性别
    public int personAge = 0;  // 当前测试人年龄
    public double personHeight = 0.0; // 当前测试人身高(cm)
    public double personWeight = 0.0; // 当前测试人体重(kg)
    public com.pelverex.ai.service.TestPersonStore personStore; // 测试人管理器
    /**
     * Passed unchanged to AdviceRequestTask in startAiAdvice; null means no photo path is set.
     */
    public String tonguePhotoPath = null;

    /**
     * Used as the record id when startAiAdvice saves the report JSON.
     */
    public String reportId = null;
    public long lastUpdateTime = 0L;
    public boolean adviceRequested = false;

    // ─────────────────────────────────────────────────────────────────────
    // BLE Callbacks
    // ─────────────────────────────────────────────────────────────────────
    public final ScanCallbackAdapter scanCallback = new ScanCallbackAdapter(this, 1);
    public final BleGattCallback gattCallback = new BleGattCallback(this, 1);

    private static final String TAG = "BloodPressureActivity";

    static {
        // Runs once, when the class is loaded and before any instance exists, so RemoteAiConfig is
        // set up before recognizeTongue reads its base URL and model.
        com.pelverex.ai.util.RemoteAiConfig.init();
    }

    // ====================== 页面生命周期 ======================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // 初始化界面、蓝牙、测试人列表
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or each lookup returns
        // null.
        setContentView(R.layout.activity_bp_hardware);
        // Set before the reset block further down, so setMarkdownText renders through it there
        // instead of falling back to plain setText.
        markdownRenderer = com.pelverex.ai.service.DeviceConnectHandler.buildClient(this).build();
        aiHelper = new com.pelverex.ai.service.AiAdviceSpeechHelper(this);
        personStore = new com.pelverex.ai.service.TestPersonStore(this);
        // 初始化 OkHttp（连接90s，读取180s，写入120s）
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(90, TimeUnit.SECONDS)
                .readTimeout(180, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        statusText = findViewById(R.id.statusText);
        systolicText = findViewById(R.id.systolicText);
        diastolicText = findViewById(R.id.diastolicText);
        pulseText = findViewById(R.id.pulseText);
        stateLabel = findViewById(R.id.stateLabel);
        adviceText = findViewById(R.id.adviceText);
        measureButton = findViewById(R.id.measureButton);
        settingsButton = findViewById(R.id.settingsButton);
        tongueImage = findViewById(R.id.tongueImage);
        gaugeView = findViewById(R.id.gaugeView);
        gaugeView.setAccentColor(getColor(R.color.teal_700));
        tongueCard = findViewById(R.id.tongueCard);
        personLabel = findViewById(R.id.personLabel);
        tongueRetakeText = findViewById(R.id.tongueRetakeText);
        adviceOverlay = findViewById(R.id.adviceOverlay);
        helpButton = findViewById(R.id.helpButton);
        voiceToggleButton = findViewById(R.id.voiceToggleButton);
        historyButton = findViewById(R.id.historyButton);
        aboutButton = findViewById(R.id.aboutButton);
        loadingView = findViewById(R.id.loadingView);
        adviceScroll = findViewById(R.id.adviceScroll);
        adviceBody = findViewById(R.id.adviceBody);
        cameraLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(2),
                new BloodPressureCameraCallback(this, 0));
        pickerLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(3),
                new BloodPressureCameraCallback(this, 1));
        // manager can be null on hardware without Bluetooth. bluetoothAdapter then stays null, and
        // startScan reports that Bluetooth is unsupported.
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null) {
            bluetoothAdapter = manager.getAdapter();
        }
        // All clickable views share BloodPressureClickListener, and the integer picks the action;
        // each of the ids 0 to 10 is used exactly once.
        tongueImage.setOnClickListener(new BloodPressureClickListener(this, 0));
        tongueCard.setOnClickListener(new BloodPressureClickListener(this, 3));
        tongueRetakeText.setOnClickListener(new BloodPressureClickListener(this, 4));
        measureButton.setText("开始测量");
        measureButton.setOnClickListener(new BloodPressureClickListener(this, 5));
        settingsButton.setOnClickListener(new BloodPressureClickListener(this, 6));
        adviceText.setOnClickListener(new BloodPressureClickListener(this, 7));
        helpButton.setOnClickListener(new BloodPressureClickListener(this, 8));
        voiceToggleButton.setOnClickListener(new BloodPressureClickListener(this, 9));
        historyButton.setOnClickListener(new BloodPressureClickListener(this, 10));
        aboutButton.setOnClickListener(new BloodPressureClickListener(this, 1));
        // 刷新语音按钮图标
        refreshVoiceButton();
        ImageButton backButton = findViewById(R.id.backButton);
        backButton.setOnClickListener(new BloodPressureClickListener(this, 2));

        // ── 恢复上次选中的测试人 ──
        String restoredId = App.getInstance().getSharedPreferences("app_prefs", MODE_PRIVATE).getString("bp_last_person_id", null);
        String restoredName = App.getInstance().getSharedPreferences("app_prefs", MODE_PRIVATE).getString("bp_last_person_name", null);
        if (restoredId != null && !restoredId.isEmpty()) {             // 校验名单中是否仍存在该人员
            TestPerson restored = personStore.findById(restoredId);
            if (restored != null) {
                personId = restored.getId();
                personName = restored.getName();
                personGender = restored.getGender();
                personAge = restored.getAge();
                personHeight = restored.getHeight();
                personWeight = restored.getWeight();
                // 照片文件已不存在则清除路径
                if (restored.getFacePhotoPath() != null && !new File(restored.getFacePhotoPath()).exists()) {
                    restored.setFacePhotoPath(null);
                }
            } else if (restoredName != null && !restoredName.isEmpty()) {
                // 之前选过的人员已删除，清除保存的记录
                personId = null;
                personName = null;
                personGender = null;
                personAge = 0;
                personHeight = 0;
                personWeight = 0;
                clearLastPerson();
            }
        }
        refreshPersonLabel();                                           // 刷新测试人标签

        // ── 重置所有状态变量 ──
        connectState = 1;
        measuring = false;
        measurementStarted = false;
        disconnectedMidway = false;
        gattClosing = false;
        retryCount = 0;
        foundDevice = null;
        lastPressure = Integer.MIN_VALUE;
        if (scanTimeoutTask != null) {
            mainHandler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        cancelConnectTimeout();
        if (scanRestartTask != null) {
            mainHandler.removeCallbacks(scanRestartTask);
            scanRestartTask = null;
        }
        cancelNotifyTimeout();
        systolic = 0;
        diastolic = 0;
        pulse = 0;
        adviceResult = "";
        adviceLoading = false;
        adviceRaw = "";
        setStatus("请点击血压仪设置按钮，然后开始测量");
        stateLabel.setText("待测量");
        systolicText.setText("0");
        diastolicText.setText("0");
        pulseText.setText("0");
        setAdviceText("测量完成后，这里会显示AI建议。");
        setMarkdownText(adviceBody, "");
        gaugeView.setProgress(0);
        measureButton.setEnabled(true);
        measureButton.setAlpha(1.0f);
        measureButton.setText("开始测量");
        settingsButton.setEnabled(true);
        settingsButton.setAlpha(1.0f);
        adviceOverlay.setVisibility(View.GONE);
        if (aiHelper != null) aiHelper.stopSpeaking();
        refreshAdviceView();

        // ── 清空语音缓存并播报提示 ──
        if (aiHelper != null) {
            aiHelper.clearLastText();
            aiHelper.submitText("请点击血压计设置按钮开始测量");
        }
    }

    @Override
    public final void onPause() {
        // 停止语音播报
        super.onPause();
        // Only speech stops; the scan, the GATT connection and pending timers keep running while
        // the activity is paused.
        if (aiHelper != null) {
            aiHelper.stopSpeaking();
        }
    }

    @Override
    public final void onDestroy() {
        // 停止扫描、断开连接、释放语音
        super.onDestroy();
        // The scan is stopped before the GATT is closed. aiHelper is nulled after release so that
        // later null checks skip it.
        stopScan();
        closeGatt();
        mainHandler.removeCallbacksAndMessages(null);
        if (aiHelper != null) {
            aiHelper.release();
            aiHelper = null;
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 权限授予后开始扫描
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 3001 is the request code that startMeasurement passes when it asks for Bluetooth or
        // location permission. A single denied permission aborts without scanning.
        if (requestCode == 3001) {
            for (int result : grantResults.length == 0 ? new int[]{PackageManager.PERMISSION_DENIED} : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    connectState = 1;
                    setStatus("蓝牙权限被拒绝，无法扫描设备");
                    setAdviceText("蓝牙权限被拒绝，无法扫描设备。");
                    Toast.makeText(this, "蓝牙权限被拒绝，无法扫描设备", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            startScan();
        }
    }

    @Override
    public final void onBackPressed() {
        // 建议弹窗显示时关闭并停止播报，否则返回
        if (adviceOverlay != null && adviceOverlay.getVisibility() == View.VISIBLE) {
            adviceOverlay.setVisibility(View.GONE);
            if (aiHelper != null) aiHelper.stopSpeaking();
        } else {
            super.onBackPressed();
        }
    }

    // ====================== 人员管理 ======================

    // 弹出人员选择对话框，支持添加和管理
    public final void showPersonPicker() {
        // The names array is built in the same order as persons, so PersonPickListener can map a
        // clicked index back to the list it was given.
        List<TestPerson> persons = personStore.loadAll();
        String[] names = new String[persons.size()];
        for (int i = 0; i < persons.size(); i++) {
            names[i] = persons.get(i).describe();
        }
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("选择测试人");
        // With no persons there are no list items and no manage button, only the add and cancel
        // buttons.
        if (persons.isEmpty()) {
            dialog.setMessage("暂无测试人，请添加");
        } else {
            dialog.setItems(names, new PersonPickListener(this, persons, 0));
        }
        dialog.setPositiveButton("＋ 添加测试人", new BloodPressureClickListener2(this, 2));
        dialog.setNegativeButton("取消", null);
        if (!persons.isEmpty()) {
            dialog.setNeutralButton("管理", new PersonPickListener(this, persons, 1));
        }
        dialog.show();
    }

    // 管理测试人弹窗：每行提供编辑与删除按钮
    public final void showManagePersonsDialog(List<TestPerson> persons) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("管理测试人");
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        int dividerColor = Color.parseColor("#E0E0E0");
        // An empty list still opens the dialog, showing a grey placeholder instead of rows.
        if (persons.isEmpty()) {
            TextView emptyView = new TextView(this);
            emptyView.setText("暂无测试人");
            emptyView.setTextColor(Color.parseColor("#888888"));
            emptyView.setTextSize(14.0f);
            emptyView.setPadding(24, 24, 24, 24);
            container.addView(emptyView);
        } else {
            for (int i = 0; i < persons.size(); i++) {
                TestPerson person = persons.get(i);
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(24, 12, 24, 12);
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
                TextView nameView = new TextView(this);
                nameView.setText(person.describe());
                nameView.setTextColor(Color.BLACK);
                nameView.setTextSize(14.0f);
                // -1 and -2 are MATCH_PARENT and WRAP_CONTENT. The name gets width 0 and weight 1,
                // so it fills whatever space the two buttons leave.
                nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                row.addView(nameView);
                Button editButton = new Button(this);
                editButton.setText("\u270f\ufe0f 编辑");
                editButton.setTextSize(12.0f);
                editButton.setOnClickListener(new PersonActionListener(this, person, 0));
                row.addView(editButton);
                Button deleteButton = new Button(this);
                deleteButton.setText("\ud83d\uddd1\ufe0f 删除");
                deleteButton.setTextSize(12.0f);
                deleteButton.setOnClickListener(new PersonActionListener(this, person, 1));
                row.addView(deleteButton);
                container.addView(row);
                // Dividers go only between rows: for three persons, after rows 0 and 1 but not
                // after row 2.
                if (i < persons.size() - 1) {
                    View divider = new View(this);
                    divider.setBackgroundColor(dividerColor);
                    ViewGroup.MarginLayoutParams params = new LinearLayout.LayoutParams(-1, 1);
                    params.setMargins(24, 0, 24, 0);
                    divider.setLayoutParams(params);
                    container.addView(divider);
                }
            }
        }
        // Wrapping the rows in a ScrollView keeps a long list scrollable inside the dialog.
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(container);
        dialog.setView(scrollView);
        dialog.setNegativeButton("返回", null);
        // create() rather than the builder's show() keeps the AlertDialog instance in
        // manageDialog, replacing any earlier reference.
        manageDialog = dialog.create();
        manageDialog.show();
    }

    /**
     * A null id or name is stored as an empty string, which onCreate treats the same as no saved
     * person. Height and weight are narrowed to float for storage.
     */
    public final void saveLastPerson() {
        SharedPreferences.Editor editor = App.getInstance().getSharedPreferences("app_prefs", MODE_PRIVATE).edit();
        editor.putString("bp_last_person_id", personId == null ? "" : personId)
                .putString("bp_last_person_name", personName == null ? "" : personName)
                .putString("bp_last_person_gender", personGender != null ? personGender : "")
                .putInt("bp_last_person_age", personAge)
                .putFloat("bp_last_person_height", (float) personHeight)
                .putFloat("bp_last_person_weight", (float) personWeight)
                .apply();
    }

    // ====================== 扫描设备 ======================

    @SuppressLint("MissingPermission")
    public final void startScan() {
        // Each failure path resets through setMeasureErrorPlaceholder, so measurementStarted goes
        // back to false and measure can be tapped again.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            setMeasureErrorPlaceholder("设备不支持蓝牙", "设备不支持蓝牙，无法进行测量。");
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            Toast.makeText(this, "请先打开手机蓝牙", Toast.LENGTH_SHORT).show();
            setMeasureErrorPlaceholder("请先打开手机蓝牙", "请先打开手机蓝牙后再开始测量。");
            return;
        }
        // Read only after the enabled check, because getBluetoothLeScanner returns null while
        // Bluetooth is off.
        leScanner = bluetoothAdapter.getBluetoothLeScanner();
        if (leScanner == null) {
            Toast.makeText(this, "无法获取 BLE 扫描器", Toast.LENGTH_SHORT).show();
            setMeasureErrorPlaceholder("无法获取 BLE 扫描器", "无法获取 BLE 扫描器，请稍后重试。");
            return;
        }
        // Old timers are removed first, so repeated calls never leave two scan timeouts pending.
        if (scanTimeoutTask != null) {
            mainHandler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        if (scanRestartTask != null) {
            mainHandler.removeCallbacks(scanRestartTask);
            scanRestartTask = null;
        }
        foundDevice = null;
        lastPressure = Integer.MIN_VALUE;
        connectState = 2;
        setStatus("正在扫描血压计设备...");
        stateLabel.setText("扫描中");
        gaugeView.setProgress(0.12F);
        // With an empty filter list every advertising device is reported to scanCallback, so any
        // narrowing happens after results arrive.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        // Scan mode 2 is SCAN_MODE_LOW_LATENCY, and a report delay of 0 delivers each result at
        // once instead of in batches.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(2)
                .setReportDelay(0L)
                .build();
        leScanner.startScan(filters, settings, scanCallback);
        // Armed after startScan is called. BloodPressureTask kind 1 fires 15 s later unless
        // stopScan or another startScan removes it first.
        scanTimeoutTask = new BloodPressureTask(this, 1);
        mainHandler.postDelayed(scanTimeoutTask, 15000L);
    }

    // ====================== 开始测量 ======================

    public final void startMeasurement(boolean isReconnect) {
        // 重置状态并隐藏建议弹窗
        if (!isReconnect) {
            // A fresh measurement starts with zero retries; a reconnect keeps the count, so the
            // limit of three covers the whole attempt.
            retryCount = 0;
        }
        measurementStarted = true;
        disconnectedMidway = false;
        measuring = true;
        adviceResult = "";
        adviceRaw = "";
        adviceLoading = false;
        setAdviceText(isReconnect ? "正在重新连接血压计，请稍候..." : "正在准备测量，请稍候...");
        adviceOverlay.setVisibility(View.GONE);
        if (aiHelper != null) aiHelper.stopSpeaking();
        refreshAdviceView();
        if (selectedDevice == null) {
            ArrayList<String> perms = new ArrayList<>();
            // From Android 12 (API 31) onward, scanning and connecting need BLUETOOTH_SCAN and
            // BLUETOOTH_CONNECT; older versions need fine location for BLE scans.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (PermissionCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.BLUETOOTH_SCAN);
                }
                if (PermissionCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
                    perms.add(Manifest.permission.BLUETOOTH_CONNECT);
                }
            } else if (PermissionCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            if (!perms.isEmpty()) {
                // The scan then waits for onRequestPermissionsResult with code 3001, which decides
                // whether startScan runs.
                com.pelverex.ai.util.AppUtils.showPermissionRationale(this, perms.toArray(new String[0]), 3001,
                null);
            } else {
                startScan();
            }
        } else if (gatt == null || writeCharacteristic == null) {
            connectDevice();
        } else {
            startHandshake();
        }
    }

    @SuppressLint("MissingPermission")
    public final void stopScan() {
        // Stopping the system scanner can throw, for example once Bluetooth is turned off. The
        // exception is only logged, so the timers below are still removed.
        try {
            if (leScanner != null) {
                leScanner.stopScan(scanCallback);
            }
        } catch (Exception e) {
            Log.e(TAG, "stopScan error", e);
        }
        if (scanTimeoutTask != null) {
            mainHandler.removeCallbacks(scanTimeoutTask);
            scanTimeoutTask = null;
        }
        if (scanRestartTask != null) {
            mainHandler.removeCallbacks(scanRestartTask);
            scanRestartTask = null;
        }
    }

    // ====================== 连接设备 ======================

    @SuppressLint("MissingPermission")
    public final void connectDevice() {
        // Without a selected device nothing is torn down: only connectState returns to 1 and a
        // toast is shown.
        if (selectedDevice == null) {
            connectState = 1;
            Toast.makeText(this, "请先扫描并选择血压计设备", Toast.LENGTH_SHORT).show();
            return;
        }
        // Any earlier connection is closed first. closeGatt marks gattClosing true, so it is
        // lowered here for the new connection.
        closeGatt();
        gattClosing = false;
        connectState = 3;
        measuring = true;
        setStatus("正在连接设备...");
        stateLabel.setText("连接中");
        gaugeView.setProgress(0.25F);
        // 启动连接超时，12s 后如果握手未完成则回收状态
        cancelConnectTimeout();
        connectTimeoutTask = new BloodPressureTask(this, 4);
        mainHandler.postDelayed(connectTimeoutTask, 12000L);
        // autoConnect false asks for a direct connection, and transport 2 is TRANSPORT_LE. The
        // returned handle is stored in gatt straight away, before any callback arrives.
        gatt = selectedDevice.connectGatt(this, false, gattCallback, 2);
    }

    @SuppressLint("MissingPermission")
    public final void closeGatt() {
        // Timers are cancelled first, so a pending timeout cannot act on a connection that is
        // being torn down.
        cancelConnectTimeout();
        cancelNotifyTimeout();
        try {
            if (gatt != null) {
                // Raised before disconnect and close, and stays true until connectDevice clears
                // it.
                gattClosing = true;
                gatt.disconnect();
                gatt.close();
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("断开 GATT 异常: "), TAG, e);
        }
        // Cleared even if disconnect or close threw, so the next startMeasurement sees no
        // connection and calls connectDevice.
        gatt = null;
        writeCharacteristic = null;
        synchronized (this) {
            receiveBuffer.clear();
        }
    }

    // ====================== 启动测量命令 ======================

    @SuppressLint({"MissingPermission", "SetTextI18n"})
    public final boolean sendCommand(int commandId, String commandName) {
        // A missing connection is handled as a connection error with shouldScan true, which drops
        // selectedDevice if a retry is still allowed.
        if (gatt == null || writeCharacteristic == null) {
            handleConnectionError("请先连接设备", true);
            return false;
        }
        pendingCommand = commandName;
        byte[] frame = new byte[]{(byte) 190, (byte) 176, (byte) 1, (byte) commandId};  // 0xBE 0xB0 0x01 + 命令ID
        // Example: the handshake frame BE B0 01 B0 gets its checksum appended, making five bytes
        // on the wire.
        byte checksum = crc8(frame);
        byte[] fullFrame = Arrays.copyOf(frame, frame.length + 1);
        fullFrame[fullFrame.length - 1] = checksum;  // 最后一字节为 CRC-8 校验值
        // Write type 2 is WRITE_TYPE_DEFAULT, a write that expects a response.
        writeCharacteristic.setWriteType(2);
        writeCharacteristic.setValue(fullFrame);
        // writeCharacteristic only reports whether the write could be started, so true does not
        // mean the device received it. A false result goes through the retry logic.
        if (!gatt.writeCharacteristic(writeCharacteristic)) {
            handleConnectionError(commandName.concat("发送失败"), true);
            return false;
        }
        return true;
    }

    // CRC-8 校验算法（蓝牙协议校验）
    public static byte crc8(byte[] data) {
        // Reflected CRC-8 with initial value 0 and no final XOR. Each byte is XORed into the
        // register, which then shifts right eight times, applying 140 whenever a 1 bit falls out.
        // For the single byte 0x01 the register goes 140, 70, 35, 157, 194, 97, 188, 94, so crc8
        // of {1} is 94 (0x5E); an empty array gives 0.
        int crc = 0;
        for (byte b : data) {
            // & 255 turns the signed byte into 0–255 first, so a byte such as 0xBE, which is -66
            // as a Java byte, does not sign-extend into the register.
            crc ^= b & 255;
            for (int i = 0; i < 8; i++) {
                if ((crc & 1) != 0) {
                    crc = (crc >> 1) ^ 140;
                } else {
                    crc >>= 1;
                }
            }
        }
        return (byte) (crc & 255);
    }

    // ====================== 数据帧分包 ======================

    // 将收到的数据追加到缓冲区，并拆出完整帧交给 handleFrame
    public static void parseFrames(BloodPressureActivity bpActivity, byte[] data) {
        // Null or empty input returns without touching the buffer.
        if (data != null && data.length != 0) {
            // The append and the parse each lock the activity, and any other access to
            // receiveBuffer that must not interleave with parsing has to use that same monitor.
            synchronized (bpActivity) {
                for (byte b : data) {
                    bpActivity.receiveBuffer.add(b);
                }
            }
            synchronized (bpActivity) {
                // Keeps cutting frames while at least five bytes are buffered. Each pass either
                // consumes a whole frame or returns to wait for more data.
                while (bpActivity.receiveBuffer.size() >= 5) {
                    // Resync: bytes are dropped one at a time until the buffer starts with D0 C2,
                    // so noise or a broken frame never blocks the frames after it.
                    while (bpActivity.receiveBuffer.size() >= 2) {
                        int firstByte = bpActivity.receiveBuffer.get(0) & 255;  // 帧头第一字节 0xD0
                        int secondByte = bpActivity.receiveBuffer.get(1) & 255; // 帧头第二字节 0xC2
                        // 帧头不匹配则丢弃第一字节继续搜索
                        if (firstByte == 208 && secondByte == 194) {
                            break;
                        }
                        bpActivity.receiveBuffer.remove(0);
                    }
                    // 缓冲区数据不足最小帧长度
                    if (bpActivity.receiveBuffer.size() < 5) return;
                    int payloadLength = bpActivity.receiveBuffer.get(2) & 255;  // 数据长度字段
                    int totalLength = payloadLength + 4; // 帧头2 + 长度1 + 数据 + CRC 1
                    // 帧数据不完整，等待更多数据
                    if (bpActivity.receiveBuffer.size() < totalLength) return;
                    // Example: D0 C2 02 01 05 xx has length byte 2, so totalLength is 6, and
                    // exactly those six bytes are copied out and then removed from the front.
                    byte[] frameData = new byte[totalLength];
                    for (int i = 0; i < totalLength; i++) {
                        frameData[i] = bpActivity.receiveBuffer.get(i);
                    }
                    for (int i = 0; i < totalLength; i++) {
                        bpActivity.receiveBuffer.remove(0);
                    }
                    // A length byte of 0 gives a four-byte frame, which fails this size check and
                    // is dropped with the same CRC warning. The checksum covers every byte before
                    // the last, header included.
                    if (frameData.length >= 5) {
                        byte expectedCrc = frameData[frameData.length - 1]; // 帧末字节为 CRC
                        byte actualCrc = crc8(Arrays.copyOf(frameData, frameData.length - 1));
                        // CRC 校验
                        if (expectedCrc == actualCrc) {
                            // handleFrame runs while the lock is still held; it only reads its own
                            // copy and posts work to the UI thread.
                            bpActivity.handleFrame(frameData);
                            continue;
                        }
                    }
                    Log.w(TAG, "CRC 校验失败，丢弃包");
                }
            }
        }
    }

    // ====================== 帧解析处理 ======================

    // frame[2] 为 0x02 时按状态帧处理（frame[3]、frame[4] 交给界面）；
    // 否则按 frame[3] 分发：0xCB 取 frame[4..5] 的 16 位大端值，0xCC 取 frame[4..7]
    public final void handleFrame(byte[] frame) {
        if (frame.length < 5) return;
        // Index 2 is the byte parseFrames read as the payload length, so a status frame here is
        // one whose length byte is 2, which makes it a six-byte frame.
        int cmdType = frame[2] & 255;
        if (cmdType == 2) {
            int runMode = frame[3] & 255;
            int runState = frame[4] & 255;
            // The values are handed to DispatchTask on the UI thread instead of being applied
            // here, so handleFrame itself touches no views.
            runOnUiThread(new DispatchTask(this, runMode, runState, 1));
            return;
        }
        int cmdId = frame[3] & 255;
        // 203 (0xCB) needs at least eight bytes. frame[4] is the high byte, so 01 2C gives (1 <<
        // 8) | 44 = 300.
        if (cmdId == 203) {
            if (frame.length >= 8) {
                int errorCode = ((frame[4] & 255) << 8) | (frame[5] & 255);
                runOnUiThread(new app.dispatch2.DispatchRunnable(errorCode, 4, this));
            }
        } else if (cmdId == 204 && frame.length >= 9) {
            int status = frame[4] & 255;
            int errorHigh = frame[5] & 255;
            int errorLow = frame[6] & 255;
            int pulse = frame.length > 7 ? frame[7] & 255 : 0;
            // frame[5..7] 全为 0 且状态码在 1~7 之间视为有效
            boolean isValid = errorHigh == 0 && errorLow == 0 && pulse == 0
                    && status >= 1 && status <= 7;
            // Example: status 3 with frame[5..7] = 00 00 00 gives isValid true; status 0 or 8
            // gives false even when those bytes are zero.
            runOnUiThread(new BloodPressureResultTask(this, isValid, status, errorHigh, errorLow));
        }
    }

    /**
     * Static, and works on the App instance's preferences, so it needs no activity. After it runs,
     * onCreate finds no saved id and restores no one.
     */
    public static void clearLastPerson() {
        App.getInstance().getSharedPreferences("app_prefs", MODE_PRIVATE).edit()
                .remove("bp_last_person_id")
                .remove("bp_last_person_name")
                .remove("bp_last_person_gender")
                .remove("bp_last_person_age")
                .remove("bp_last_person_height")
                .remove("bp_last_person_weight")
                .apply();
    }


    public final void setStatus(String message) {
        statusText.setText(message);
    }

    public final void setAdviceText(String message) {
        setMarkdownText(adviceText, message);
    }

    public final void setMarkdownText(TextView view, String message) {
        // A null view is ignored and null or empty text becomes "", so callers can pass either
        // without checking.
        if (view == null) return;
        String clean = TextUtils.isEmpty(message) ? "" : message;
        if (markdownRenderer != null) {
            markdownRenderer.renderMarkdown(view, clean);
        } else {
            view.setText(clean);
        }
    }

    public final void refreshAdviceView() {
        // Does nothing until adviceOverlay has been looked up.
        if (adviceOverlay == null) return;
        // While loading, the spinner is shown, the body and currentAdvice are emptied, the voice
        // toggle is disabled and dimmed to 0.35, and speech stops.
        if (adviceLoading) {
            loadingView.setVisibility(View.VISIBLE);
            adviceScroll.setVisibility(View.GONE);
            setMarkdownText(adviceBody, "");
            currentAdvice = "";
            if (voiceToggleButton != null) {
                voiceToggleButton.setEnabled(false);
                voiceToggleButton.setAlpha(0.35f);
            }
            if (aiHelper != null) aiHelper.stopSpeaking();
            return;
        }
        loadingView.setVisibility(View.GONE);
        adviceScroll.setVisibility(View.VISIBLE);
        if (voiceToggleButton != null) {
            voiceToggleButton.setEnabled(true);
            voiceToggleButton.setAlpha(voiceEnabled ? 1.0f : 0.55f);
        }
        // The text comes from adviceResult first, then from adviceRaw with a leading U+FEFF
        // removed, then from a fixed fallback message.
        String finalText = adviceResult;
        if (TextUtils.isEmpty(finalText) && !TextUtils.isEmpty(adviceRaw)) {
            String raw = adviceRaw;
            finalText = raw;
            if (!TextUtils.isEmpty(finalText)) {
                finalText = finalText.charAt(0) == '\uFEFF' ? finalText.substring(1) : finalText;
            }
        }
        boolean noAdvice = TextUtils.isEmpty(finalText);
        if (noAdvice) {
            finalText = "暂无AI问诊结果，请稍后重试。";
        }
        // The displayed string is built from finalText and the disclaimer argument, while
        // submitText below receives finalText alone, so the disclaimer is shown but not spoken.
        currentAdvice = com.baidu.mapapi.map.f_2.j(finalText,
                "\n\n---\n*以上内容为AI生成，仅供参考，不构成医疗建议。*");
        setMarkdownText(adviceBody, currentAdvice);
        // The placeholder is shown but is no advice: copy and share find nothing to give out.
        if (noAdvice) currentAdvice = "";
        // Posting to adviceScroll runs BloodPressureTask kind 0 on a later pass of the main loop,
        // after setMarkdownText has returned.
        adviceScroll.post(new BloodPressureTask(this, 0));
        // Speech starts only when the voice toggle is on and the overlay is currently visible.
        if (voiceEnabled && adviceOverlay.getVisibility() == View.VISIBLE) {
            if (voiceEnabled && aiHelper != null) {
                aiHelper.submitText(finalText);
            }
        }
    }

    public final void refreshVoiceButton() {
        // The 0.55 alpha for "off" matches the value refreshAdviceView uses when it is not
        // loading, so both methods agree.
        if (voiceToggleButton == null) return;
        voiceToggleButton.setImageResource(voiceEnabled ? R.drawable.icon_voice_on : R.drawable.icon_voice_off);
        voiceToggleButton.setAlpha(voiceEnabled ? 1.0f : 0.55f);
    }

    // ====================== AI建议请求 ======================

    // 人员标签：已选人显示姓名，否则显示"请选择"
    public final void refreshPersonLabel() {
        // Needs both an id and a name; an id without a name still shows "请选择".
        if (personId != null && personName != null) {
            personLabel.setText(personName);
            personLabel.setTextColor(getColor(R.color.question_text));
        } else {
            personLabel.setText("请选择");
            personLabel.setTextColor(getColor(R.color.question_text_light));
        }
    }

    public final String recognizeTongue(File photoFile) {
        // Blocking: execute() waits for the whole round trip, within the 90/120/180 s timeouts set
        // in onCreate, so this must not run on the main thread. Any exception, non-2xx code or
        // empty body yields "".
        try {
            String endpoint = com.pelverex.ai.util.RemoteAiConfig.getSpring2BaseUrl().concat("/api/image/recognize");
            String model = com.pelverex.ai.util.RemoteAiConfig.getImageModel();
            // 根据文件名确定 MIME 类型
            String ext = "jpeg";
            // Example: "Tongue.PNG" lowercases to "tongue.png" and is sent as image/png; any other
            // extension, including .jpg, is sent as image/jpeg.
            String fname = photoFile.getName().toLowerCase();
            if (fname.endsWith(".png")) ext = "png";
            else if (fname.endsWith(".webp")) ext = "webp";
            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", photoFile.getName(),
                            RequestBody.create(MediaType.parse("image/" + ext), photoFile))
                    .addFormDataPart("prompt", "请简要描述这张舌象照片中与血压相关的特征：舌体颜色是否偏红或偏淡、舌体是否胖大或有齿痕、舌苔是否厚腻或干燥、舌下脉络是否青紫。只输出客观描述，不做诊断。限制80字以内。")
                    .addFormDataPart("apiKey", "YOUR_API_KEY")
                    .addFormDataPart("model", model)
                    .build();
            Request httpRequest = new Request.Builder()
                    .url(endpoint)
                    .header("X-Device-Token", App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(requestBody)
                    .build();
            Response response = httpClient.newCall(httpRequest).execute();
            // body().string() reads the body to the end and closes it.
            String responseBody = response.body() != null ? response.body().string() : "";
            Log.d(TAG, "舌象识别响应码: " + response.code());
            Log.d(TAG, "舌象识别响应: " + responseBody);
            // The extracted text, which may itself be empty, is returned only for a successful
            // status with a non-empty body.
            if (response.isSuccessful() && !responseBody.isEmpty()) {
                return extractAdviceText(responseBody);
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("舌象照片分析失败: "), TAG, e);
        }
        return "";
    }

    // 从响应中取出文本：优先 data 字段，其次 output 中 output_text 内容，否则原样返回
    public static String extractAdviceText(String responseBody) {
        try {
            JSONObject json = new JSONObject(responseBody);
            // The envelope check needs both code and message. {"code":500,"message":"x"} returns
            // "", while {"code":200,"message":"ok","data":"舌红"} returns 舌红.
            if (json.has("code") && json.has("message")) {
                if (json.getInt("code") != 200) {
                    return "";
                }
                // data that is not a string, such as an object or a number, does not return here;
                // parsing goes on to the output array.
                if (json.has("data") && !json.isNull("data")) {
                    Object data = json.get("data");
                    if (data instanceof String) {
                        return (String) data;
                    }
                }
            }
            // Walks the output items of type message and returns the text of the first output_text
            // part. If output is not an array, getJSONArray throws and the catch returns the raw
            // body.
            if (json.has("output")) {
                JSONArray output = json.getJSONArray("output");
                for (int i = 0; i < output.length(); i++) {
                    JSONObject item = output.getJSONObject(i);
                    if ("message".equals(item.optString("type", "")) && item.has("content")) {
                        JSONArray content = item.getJSONArray("content");
                        for (int j = 0; j < content.length(); j++) {
                            JSONObject part = content.getJSONObject(j);
                            if ("output_text".equals(part.optString("type", ""))) {
                                return part.optString("text", "");
                            }
                        }
                    }
                }
            }
            // With no recognised shape the raw body is returned, just as it is when the body is
            // not JSON at all.
            return responseBody;
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析舌象识别响应失败: "), TAG);
            return responseBody;
        }
    }

    // 开始握手：发送握手指令，12秒超时
    public final void startHandshake() {
        // Same guard as sendCommand, but reported as "设备未就绪".
        if (gatt == null || writeCharacteristic == null) {
            handleConnectionError("设备未就绪", true);
            return;
        }
        connectState = 4;
        setStatus("设备已连接，正在握手...");
        stateLabel.setText("初始化");
        gaugeView.setProgress(0.45F);
        // The 12 s timeout is re-armed from the start of the handshake, replacing the one
        // connectDevice set.
        cancelConnectTimeout();
        connectTimeoutTask = new BloodPressureTask(this, 4);
        mainHandler.postDelayed(connectTimeoutTask, 12000L);
        // The boolean result is ignored because a failed send has already gone through
        // handleConnectionError.
        sendCommand(CMD_HANDSHAKE, "握手");
    }

    /**
     * Nulling the field makes a second call do nothing. It is called before every re-arm, so only
     * one connect timeout is ever pending.
     */
    public final void cancelConnectTimeout() {
        if (connectTimeoutTask != null) {
            mainHandler.removeCallbacks(connectTimeoutTask);
            connectTimeoutTask = null;
        }
    }

    public final void cancelNotifyTimeout() {
        if (notifyTimeoutTask != null) {
            mainHandler.removeCallbacks(notifyTimeoutTask);
            notifyTimeoutTask = null;
        }
    }

    /**
     * Example: personId "p1" with 120/80/72 gives "blood_pressure:p1:120:80:72"; with no person it
     * gives "blood_pressure::120:80:72".
     */
    public final String buildAdviceKey(int sys, int dia, int pulse) {
        return "blood_pressure:"
                + (personId != null ? personId : "")
                + ":" + sys + ":" + dia + ":" + pulse;
    }

    /**
     * 构建 AI 问诊文本提示词。
     */
    public final String buildAdvicePrompt(int sys, int dia, int pulseVal, String tongueDesc) {
        // Fields with no value (null or empty gender, age 0, height or weight 0) are left out
        // entirely.
        StringBuilder sb = new StringBuilder();
        sb.append("测试人信息：");
        if (personGender != null && !personGender.isEmpty()) {
            sb.append(personGender).append("，");
        }
        if (personAge > 0) {
            sb.append(personAge).append("岁，");
        }
        if (personHeight > 0) {
            // Whole numbers print without decimals: 170.0 becomes "170cm，", while 170.5 stays
            // "170.5cm，".
            if (personHeight == Math.floor(personHeight)) {
                sb.append((int) personHeight);
            } else {
                sb.append(personHeight);
            }
            sb.append("cm，");
        }
        if (personWeight > 0) {
            if (personWeight == Math.floor(personWeight)) {
                sb.append((int) personWeight);
            } else {
                sb.append(personWeight);
            }
            sb.append("kg，");
        }
        sb.append("。血压测量结果：");
        sb.append("收缩压").append(sys).append("mmHg，");
        sb.append("舒张压").append(dia).append("mmHg，");
        sb.append("脉搏").append(pulseVal).append("次/分。");
        if (tongueDesc != null && !tongueDesc.isEmpty()) {
            // Descriptions longer than 200 characters are cut through TextTruncation with "...";
            // descriptions of 200 or fewer go in unchanged.
            String truncated = tongueDesc.length() > 200 ? StringUtil.truncate(0, 200, tongueDesc, "...", new StringBuilder()) : tongueDesc;
            sb.append("舌象特征：").append(truncated).append("。");
        }
        sb.append("你是一个心血管内科医生，请根据我的身体指标、血压测量结果");
        // All three tongue phrases use the same non-empty test, so the prompt never mentions
        // tongue features without including them.
        if (tongueDesc != null && !tongueDesc.isEmpty()) {
            sb.append("和舌象特征");
        }
        sb.append("，分析我的血压健康状况并提供饮食与作息建议，限制字数1000。"
                + "（不要出现全文约多少字的字样）"
                + "请使用Markdown格式输出，至少包含以下二级标题："
                + "## 总体评估、## 饮食建议、## 作息建议，每个小节用-列表给出要点，"
                + "并可使用**加粗**突出重点。");
        // 如果有舌象，要求结合舌象特征进行综合分析
        if (tongueDesc != null && !tongueDesc.isEmpty()) {
            sb.append("注意：总体评估中必须结合舌象特征（舌质、舌苔厚薄润燥、舌体形态等）与血压测量结果进行综合判断，明确提及舌象表现与血压的关联。");
        }
        return sb.toString();
    }

    // 打开AI问诊页面，并在尚未加载时后台请求AI建议
    public final void startAiAdvice() {
        // adviceKey is computed only while it is null and is reused after that, so later calls
        // keep the first key.
        adviceResult = "";
        String key = adviceKey;
        if (key == null) {
            key = buildAdviceKey(systolic, diastolic, pulse);
            adviceKey = key;
        }
        App app = App.getInstance();
        // The key, the loading flag and the report JSON are all placed in App before startActivity
        // is called.
        app.setCurrentAiAdviceKey(key);
        app.setAiAdviceLoadingForKey(key, true);
        HashMap<String, String> values = new HashMap<>();
        values.put("收缩压", systolic + " mmHg");
        values.put("舒张压", diastolic + " mmHg");
        values.put("脉搏", pulse + " 次/分");
        String reportJson = com.pelverex.ai.service.HealthScoreCalculator.toJson2(
                com.pelverex.ai.service.HealthScoreCalculator.buildReportFromMap("blood_pressure", null, values));
        app.setCurrentAiAdviceReportJson(reportJson);
        // The report is saved under reportId before the diagnosis screen is opened.
        new com.pelverex.ai.service.HealthRecordStore(this).updateAiReportJson(reportId, reportJson);
        startActivity(new Intent(this, AiDiagnosisActivity.class));
        // adviceLoading is only ever set true in this method, so while it stays true a second call
        // starts no further background request.
        if (!adviceLoading && TextUtils.isEmpty(adviceResult)) {
            adviceLoading = true;
            String requestKey = adviceKey;
            if (requestKey == null) {
                requestKey = buildAdviceKey(systolic, diastolic, pulse);
                adviceKey = requestKey;
            }
            App.getInstance().setAiAdviceLoadingForKey(requestKey, true);
            refreshAdviceView();
            // The readings are copied into locals and the person fields are passed by value, so
            // the background thread works on this snapshot even if a new measurement changes the
            // fields.
            int sys = systolic;
            int dia = diastolic;
            int pulseVal = pulse;
            adviceLoading = true;
            adviceResult = "";
            adviceRaw = "";
            runOnUiThread(new BloodPressureTask(this, 3));
            AdviceRequestTask requestTask = new AdviceRequestTask(this, requestKey, tonguePhotoPath, sys, dia, pulseVal,
                    personName, personGender, personAge, personHeight, personWeight);
            // A plain Thread is started and no reference to it is kept, so it cannot be cancelled
            // from here.
            new Thread(requestTask).start();
        }
    }

    public final void handleConnectionError(String reason, boolean shouldScan) {
        // Timeouts are cancelled first in every branch, so none can fire after the error has been
        // handled.
        cancelConnectTimeout();
        cancelNotifyTimeout();
        // Checks run in this order: not started gives a plain error; a drop mid-measurement gives
        // no retry; three retries used gives up; otherwise a retry is scheduled.
        if (!measurementStarted) {
            setMeasureErrorPlaceholder(com.baidu.mapapi.map.f_2.j(reason, "，请重试"),
                    reason + "，请重新开始测量。");
        } else if (disconnectedMidway) {
            setMeasureErrorPlaceholder("测量过程中连接中断，请重新测量",
                    "测量过程中连接中断，请重新开始测量。");
            Toast.makeText(this, "测量过程中连接中断，请重新测量", Toast.LENGTH_SHORT).show();
        } else if (retryCount >= 3) {
            setMeasureErrorPlaceholder(com.baidu.mapapi.map.f_2.j(reason, "，已达到重试上限"),
                    reason + "，已达到重试上限，请重新开始测量。");
            Toast.makeText(this, "血压计连接不稳定，请重新开始测量", Toast.LENGTH_SHORT).show();
        } else {
            // Example: on the first error retryCount goes from 0 to 1, so the status ends in
            // "1/3)"; the fourth error takes the limit branch instead.
            retryCount++;
            connectState = 1;
            measuring = true;
            setStatus(MessageCodeMapper.builderOf(reason, "，正在重试(")
                    .append(retryCount).append("/3)").toString());
            stateLabel.setText("重试中");
            gaugeView.setProgress(0.15F);
            setAdviceText(reason + "，正在尝试重新连接血压计...");
            closeGatt();
            // shouldScan drops the chosen device, so the next startMeasurement takes the
            // permission-and-scan path instead of reconnecting to the same device.
            if (shouldScan) {
                selectedDevice = null;
                foundDevice = null;
                lastPressure = Integer.MIN_VALUE;
            }
            // The retry is posted as BloodPressureTask kind 2 on the main handler and runs 900 ms
            // later.
            mainHandler.postDelayed(new BloodPressureTask(this, 2), 900);
        }
    }

    public final void setMeasureErrorPlaceholder(String statusMsg, String adviceMsg) {
        // Returns every flag to idle (connectState 1, measuring and measurementStarted false,
        // progress 0), so the next error counts as not started. retryCount is left unchanged until
        // the next non-reconnect startMeasurement.
        cancelConnectTimeout();
        cancelNotifyTimeout();
        measuring = false;
        measurementStarted = false;
        disconnectedMidway = false;
        connectState = 1;
        setStatus(statusMsg);
        stateLabel.setText("待测量");
        gaugeView.setProgress(0);
        // An empty adviceMsg leaves the current advice text in place.
        if (!TextUtils.isEmpty(adviceMsg)) {
            setAdviceText(adviceMsg);
        }
    }

    /**
     * 测量完成后引导用户录入舌象照片。
     * <p>已有舌象时提示重新拍摄，否则引导首次录入。</p>
     */
    public final void showRecordTongueDialog() {
        // Both readings must be positive; zero, the reset value, counts as no measurement.
        if (systolic <= 0 || diastolic <= 0) {
            Toast.makeText(this, "请先完成测量", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without a person the picker opens instead of this dialog, because the tongue check is
        // made per person id.
        if (personId == null) {
            showPersonPicker();
            return;
        }

        boolean captured = com.pelverex.ai.service.HexUtil.hasTongueImage(this, personId);
        String alertMsg = !captured
                ? "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的血压分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。"
                : "本次问诊需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。";
        AlertDialog.Builder h = new AlertDialog.Builder(this).setTitle("录入舌象照片");
        h.setMessage(alertMsg);
        h.setPositiveButton("拍照", new BloodPressureClickListener2(this, 0));
        h.setNegativeButton("跳过", new BloodPressureClickListener2(this, 1));
        // Not cancelable: back presses and outside taps do nothing, so one of the two buttons must
        // be chosen.
        h.setCancelable(false);
        h.show();
    }

}
