/*
 * Serves as the home screen for health tests. It keeps the chosen test person, shows whether the
 * analyzer is connected, opens the per-test screens and lists that person's saved records with
 * per-type counts and a type filter. Device steps reach onDeviceData, which forwards each one to
 * whichever of five test screens App reports as current and restarts a no-data timeout along the
 * way. The person chosen in onCreate goes into the selectedPerson fields, which feed the header,
 * the intents for the test screens and the combined AI analysis. refreshHealthSummary must run
 * after the selection changes, because it reloads allRecords before applyRecordFilter narrows
 * them.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.HealthReport;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.CombinedAiAdvice;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.HealthScoreCalculator;
import com.pelverex.ai.service.LipidIndicators;
import com.pelverex.ai.service.TestPersonStore;
import com.pelverex.ai.service.UiDispatchTask;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.DismissClickListener;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

import app.callbacks.BackgroundTask;

/**
 * 健康检测主页面：检测入口、设备数据分发与检测记录
 */
public class HealthDetectorActivity extends AppCompatActivity {
    public static final int DEFAULT_MODE = 0;

    public static final int DEFAULT_STATE = 0;

    // 设备连接相关
    public TextView deviceStatusText;
    public TextView deviceHintText;
    /**
     * Set by showPersonPicker to the dialog it showed, or to null when the activity was finishing
     * or destroyed at that moment.
     */
    public AlertDialog activeDialog;
    public UrineAnalyzerManager urineAnalyzerManager;

    /**
     * Both launchers are registered in onCreate, and each sends its result to a
     * HealthDetectorCallback built with its own tag.
     */
    public ActivityResultLauncher settingsLauncher;
    public ActivityResultLauncher pairingLauncher;

    // Tab控件
    public FrameLayout detectionPanel;
    public LinearLayout recordsPanel;
    public LinearLayout historyRow;
    public LinearLayout exportRow;

    public ImageView detectionTabIcon;
    public ImageView recordsTabIcon;
    public TextView detectionTabLabel;
    public TextView recordsTabLabel;

    // 健康记录列表
    public RecyclerView recordsList;
    public HealthRecordsAdapter recordsAdapter;
    public TextView emptyText;
    public TextView headerTitle;
    public HealthRecordStore recordStore;
    public TestPersonStore personRepository;

    public LinearLayout filterAllRow;
    public LinearLayout filterBloodSugarRow;
    public LinearLayout filterKetoneRow;
    public LinearLayout filterUrineRow;
    public LinearLayout filterPressureRow;
    public LinearLayout filterLipidRow;
    public LinearLayout filterCombinedRow;
    public TextView filterAllLabel;
    public TextView filterBloodSugarLabel;
    public TextView filterKetoneLabel;
    public TextView filterUrineLabel;
    public TextView filterPressureLabel;
    public TextView filterLipidLabel;
    public TextView filterCombinedLabel;
    public TextView totalCountText;
    public TextView combinedCountText;
    public TextView bloodSugarCountText;
    public TextView ketoneCountText;
    public TextView urineCountText;
    public TextView pressureCountText;
    public TextView lipidCountText;
    /**
     * Holds either "all" or one test type string such as "blood_sugar". applyRecordFilter keeps
     * only records whose getTestType equals it exactly, so any other value gives an empty list.
     */
    public String selectedFilter = "all";
    /**
     * Holds the unfiltered records of the selected person. refreshHealthSummary replaces the whole
     * list and applyRecordFilter only reads it, so changing the filter never needs a new store
     * query.
     */
    public ArrayList allRecords = new ArrayList();
    public ImageButton toolbarButton;
    public TextView personNameText;
    public CardView bloodSugarCard;
    public CardView ketoneCard;
    public CardView urineCard;
    public CardView pressureCard;
    public CardView lipidCard;
    public CardView combinedCard;

    /**
     * onResume clears all six started flags, so every return to this screen starts with none of
     * them set.
     */
    public boolean sugarStarted = false;
    public boolean ketoneStarted = false;
    public boolean urineStarted = false;
    public boolean pressureStarted = false;
    public boolean lipidStarted = false;
    public boolean combinedStarted = false;
    /**
     * While this is false, startActivityChecked will not open the blood sugar screen and shows a
     * prompt instead.
     */
    public boolean hasTestStrip = false;

    // 选定检测的人信息
    public String selectedPersonId = null;
    public String selectedPersonName = null;
    public String selectedPersonGender = null;
    public int selectedPersonAge = 0;
    public double selectedPersonHeight = 0;
    public double selectedPersonWeight = 0;

    public long lastUpdateTime = 0;
    public Handler timeoutHandler;     // 设备无数据超时处理器
    /**
     * Kept as one final instance so removeCallbacks in onDeviceData cancels exactly the runnable
     * posted earlier, leaving at most one timeout pending.
     */
    public final BackgroundTask timeoutRunnable = new BackgroundTask(this, 3);
    public boolean bloodDropPending = false;

    /**
     * Binds the views, restores the last chosen person, wires the analyzer callback and click
     * handlers, then registers the result launchers. The order matters: the person must be
     * restored before updateSelectedPersonName and refreshHealthSummary read the selectedPerson
     * fields, and recordStore and the adapter must exist before refreshHealthSummary fills the
     * list.
     */
    @Override
    public final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_health_detector);
        // onDeviceData routes on App's current activity; onPause and onDestroy clear this
        // registration again.
        App.getInstance().setCurrentActivity(this);

        this.personRepository = new TestPersonStore(this);

        toolbarButton = findViewById(R.id.toolbarButton);
        deviceStatusText = findViewById(R.id.deviceStatusText);
        deviceHintText = findViewById(R.id.deviceHintText);
        findViewById(R.id.health_detector_tongue_card);
        bloodSugarCard = findViewById(R.id.bloodSugarCard);
        ketoneCard = findViewById(R.id.ketoneCard);
        urineCard = findViewById(R.id.urineCard);
        pressureCard = findViewById(R.id.pressureCard);
        lipidCard = findViewById(R.id.lipidCard);
        combinedCard = findViewById(R.id.combinedCard);
        personNameText = findViewById(R.id.personNameText);

        detectionPanel = findViewById(R.id.detectionPanel);
        recordsPanel = findViewById(R.id.recordsPanel);
        historyRow = findViewById(R.id.historyRow);
        exportRow = findViewById(R.id.exportRow);

        detectionTabIcon = findViewById(R.id.detectionTabIcon);
        recordsTabIcon = findViewById(R.id.recordsTabIcon);
        detectionTabLabel = findViewById(R.id.detectionTabLabel);
        recordsTabLabel = findViewById(R.id.recordsTabLabel);

        headerTitle = findViewById(R.id.hd_header_title);
        recordsList = findViewById(R.id.recordsList);
        emptyText = findViewById(R.id.emptyText);

        filterAllRow = findViewById(R.id.filterAllRow);
        filterBloodSugarRow = findViewById(R.id.filterBloodSugarRow);
        filterKetoneRow = findViewById(R.id.filterKetoneRow);
        filterUrineRow = findViewById(R.id.filterUrineRow);
        filterPressureRow = findViewById(R.id.filterPressureRow);
        filterLipidRow = findViewById(R.id.filterLipidRow);
        filterCombinedRow = findViewById(R.id.filterCombinedRow);
        filterAllLabel = findViewById(R.id.filterAllLabel);
        filterBloodSugarLabel = findViewById(R.id.filterBloodSugarLabel);
        filterKetoneLabel = findViewById(R.id.filterKetoneLabel);
        filterUrineLabel = findViewById(R.id.filterUrineLabel);
        filterPressureLabel = findViewById(R.id.filterPressureLabel);
        filterLipidLabel = findViewById(R.id.filterLipidLabel);
        filterCombinedLabel = findViewById(R.id.filterCombinedLabel);
        totalCountText = findViewById(R.id.totalCountText);
        combinedCountText = findViewById(R.id.combinedCountText);
        bloodSugarCountText = findViewById(R.id.bloodSugarCountText);
        ketoneCountText = findViewById(R.id.ketoneCountText);
        urineCountText = findViewById(R.id.urineCountText);
        pressureCountText = findViewById(R.id.pressureCountText);
        lipidCountText = findViewById(R.id.lipidCountText);

        recordStore = new HealthRecordStore(this);
        recordsList.setLayoutManager(new LinearLayoutManager(this));
        HealthRecordsAdapter healthRecordsAdapter = new HealthRecordsAdapter(this);
        this.recordsAdapter = healthRecordsAdapter;
        recordsList.setAdapter(healthRecordsAdapter);

        // 恢复上次选择的人
        String lastPersonId = App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("last_selected_person_id", null);
        String lastPersonName = App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("last_selected_person_name", null);
        if (lastPersonId != null && !lastPersonId.isEmpty()) {
            TestPerson savedPerson = personRepository.findById(lastPersonId);
            if (savedPerson != null) {
                selectedPersonId = savedPerson.getId();
                selectedPersonName = savedPerson.getName();
                selectedPersonGender = savedPerson.getGender();
                selectedPersonAge = savedPerson.getAge();
                selectedPersonHeight = savedPerson.getHeight();
                selectedPersonWeight = savedPerson.getWeight();
                if (savedPerson.getFacePhotoPath() != null && !new File(savedPerson.getFacePhotoPath()).exists()) {
                    savedPerson.setFacePhotoPath(null);
                }
            } else if (lastPersonName != null && !lastPersonName.isEmpty()) {
                selectedPersonId = null;
                selectedPersonName = null;
                selectedPersonGender = null;
                selectedPersonAge = 0;
                selectedPersonHeight = 0;
                selectedPersonWeight = 0;
                clearSavedPerson();
            }
        }

        updateSelectedPersonName();
        refreshHealthSummary();

        // The manager lives in App and may be null. Without it the status shows not connected and
        // no callback is set, and onResume then skips the device refresh as well.
        UrineAnalyzerManager manager = App.getInstance().getUrineAnalyzerManager();
        this.urineAnalyzerManager = manager;
        if (manager != null) {
            manager.setCallback(new DeviceEventDispatcher(this, 9));
            if (urineAnalyzerManager.isConnected()) {
                // readDeviceModel falls back to "Y911" when reading the model throws. A connected
                // device therefore always yields a non-empty model and the connected label.
                updateDeviceStatus(readDeviceModel(urineAnalyzerManager.device), true);
            } else {
                updateDeviceStatus("", false);
            }
        } else {
            Log.w("HealthDetectorActivity", "UrineAnalyzerManager 未初始化");
            updateDeviceStatus("", false);
        }

        // Every click handler here is the same HealthDetectorClickListener class, and the integer
        // passed with the activity selects its action. Each view in this method gets its own tag.
        toolbarButton.setOnClickListener(new HealthDetectorClickListener(this, 10));

        // 综合评估
        combinedCard.setOnClickListener(new HealthDetectorClickListener(this, 1));
        historyRow.setOnClickListener(new HealthDetectorClickListener(this, 2));
        exportRow.setOnClickListener(new HealthDetectorClickListener(this, 3));
        // 记录筛选
        filterAllRow.setOnClickListener(new HealthDetectorClickListener(this, 4));
        filterBloodSugarRow.setOnClickListener(new HealthDetectorClickListener(this, 5));
        filterKetoneRow.setOnClickListener(new HealthDetectorClickListener(this, 6));
        filterUrineRow.setOnClickListener(new HealthDetectorClickListener(this, 7));
        filterPressureRow.setOnClickListener(new HealthDetectorClickListener(this, 8));
        filterLipidRow.setOnClickListener(new HealthDetectorClickListener(this, 9));
        filterCombinedRow.setOnClickListener(new HealthDetectorClickListener(this, 11));
        bloodSugarCard.setOnClickListener(new HealthDetectorClickListener(this, 12));
        ketoneCard.setOnClickListener(new HealthDetectorClickListener(this, 13));
        urineCard.setOnClickListener(new HealthDetectorClickListener(this, 14));
        pressureCard.setOnClickListener(new HealthDetectorClickListener(this, 15));
        lipidCard.setOnClickListener(new HealthDetectorClickListener(this, 16));
        ((ImageButton) findViewById(R.id.btnPersonManage)).setOnClickListener(new HealthDetectorClickListener(this, 17));

        findViewById(R.id.appointmentsHeaderText).setOnClickListener(new HealthDetectorClickListener(this, 0));

        // 初始化Activity结果启动器
        settingsLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(2),
                new HealthDetectorCallback(this, 0));
        // Activity result launchers must be registered before the activity reaches the started
        // state, which is why both are created here in onCreate rather than when first used.
        pairingLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(3),
                new HealthDetectorCallback(this, 1));
    }

    /**
     * Drops App's current-activity record, mirroring the set in onCreate.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        App.getInstance().clearCurrentActivity();
    }

    /**
     * Posts a task to the UI thread, then clears App's current activity. While this screen is in
     * the background it is not the current activity; onResume sets it again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        runOnUiThread(new BackgroundTask(this, 4));
        App.getInstance().clearCurrentActivity();
    }

    /**
     * Runs on every return to this screen. It marks this activity current, clears the six started
     * flags, registers a fresh device callback, refreshes the connection label and reloads the
     * record summary, so records saved while away show up.
     */
    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        sugarStarted = false;
        ketoneStarted = false;
        urineStarted = false;
        pressureStarted = false;
        lipidStarted = false;
        combinedStarted = false;

        UrineAnalyzerManager manager = this.urineAnalyzerManager;
        if (manager != null) {
            manager.setCallback(new DeviceEventDispatcher(this, 9));
            if (urineAnalyzerManager.isConnected()) {
                updateDeviceStatus(readDeviceModel(urineAnalyzerManager.device), true);
            } else {
                updateDeviceStatus("", false);
            }
        }
        refreshHealthSummary();
    }

    /** 读取设备型号，失败时默认为 Y911。 */
    public static String readDeviceModel(BleDevice bleDevice) {
        // Any exception, including one from a null device, yields "Y911". Callers therefore always
        // get a non-empty model string.
        try {
            return bleDevice.getModel();
        } catch (Exception unused) {
            return "Y911";
        }
    }

    /**
     * 设备数据到达时调用，按当前所在的检测页面分发处理。
     */
    public final void onDeviceData(String step, Object data, byte[] rawData) {
        // Routing follows App's current activity, not this one. The step goes to the test screen
        // in front, and nothing happens when the front screen is none of the five handled types,
        // for example this screen itself.
        App app = App.getInstance();
        Activity currentActivity = app.getCurrentActivity();

        // 检测页面收到数据时重置无数据超时
        if (step != null && !"battery".equalsIgnoreCase(step)
                && !"join".equalsIgnoreCase(step)
                && !"start".equalsIgnoreCase(step)
                && !"pullout".equalsIgnoreCase(step)) {
            // Only data steps restart the timer; battery, join, start and pullout are left out,
            // and so is a null step. The lipid screen gets 300000 ms (5 minutes) and the other
            // four get 180000 ms (3 minutes). Each new step pushes the deadline back by the full
            // amount.
            if (currentActivity instanceof BloodSugarActivity
                    || currentActivity instanceof UrineAnalyzerActivity
                    || currentActivity instanceof KetoneUricAcidActivity
                    || currentActivity instanceof BloodPressureMelnovelActivity
                    || currentActivity instanceof BloodLipidActivity) {
                // The handler is created lazily on the main looper, so the timeout runnable runs
                // on the UI thread whatever thread delivered the data.
                if (this.timeoutHandler == null) {
                    this.timeoutHandler = new Handler(Looper.getMainLooper());
                }
                // Removing before posting keeps a single pending timeout; without it, every data
                // step would queue another delayed run.
                timeoutHandler.removeCallbacks(timeoutRunnable);
                int milliseconds = currentActivity instanceof BloodLipidActivity ? 300000 : 180000;
                timeoutHandler.postDelayed(timeoutRunnable, milliseconds);
            }
        }

        if (currentActivity instanceof BloodSugarActivity) {
            BloodSugarActivity activity = (BloodSugarActivity) currentActivity;
            Log.d("BloodSugarActivity", "========== 收到设备数据 ==========");
            Log.d("BloodSugarActivity", "步骤 (step): " + step);
            Log.d("BloodSugarActivity", "数据类型: " + (data != null ? data.getClass().getName() : "null"));
            Log.d("BloodSugarActivity", "数据内容: " + data);
            Log.d("BloodSugarActivity", "==================================");
            // Battery text depends on the payload. A map with battery=80 or an Integer 80 both
            // give "电量: 80%". Any other non-null value is shown via toString with no percent sign.
            // A map without the battery key, or null data, gives an empty string.
            if ("battery".equalsIgnoreCase(step)) {
                String batteryText = "";
                if (data instanceof HashMap) {
                    Object battery = ((HashMap) data).get("battery");
                    if (battery != null) {
                        batteryText = "电量: " + battery + "%";
                    }
                } else if (data instanceof Integer) {
                    batteryText = "电量: " + data + "%";
                } else if (data != null) {
                    batteryText = "电量: " + data.toString();
                }
                activity.runOnUiThread(new TaskRunnable2(activity, 15, batteryText));
            } else if ("message".equalsIgnoreCase(step)) {
                Log.d("BloodSugarActivity", "========== 收到消息数据 ==========");
                Log.d("BloodSugarActivity", "数据内容: " + data);
                String check;
                String desc;
                // Missing check or desc keys, or a payload that is not a map, become empty strings
                // rather than null, so the UI task always receives two strings.
                if (data instanceof HashMap) {
                    HashMap map = (HashMap) data;
                    for (String key : (Set<String>) map.keySet()) {
                        Log.d("BloodSugarActivity", "  [" + key + "] = " + map.get(key));
                    }
                    Object checkValue = map.get("check");
                    Object descValue = map.get("desc");
                    check = checkValue != null ? checkValue.toString() : "";
                    desc = descValue != null ? descValue.toString() : "";
                } else {
                    check = "";
                    desc = "";
                }
                activity.runOnUiThread(new app.receiver.TaskRunnable(8, activity, check, desc));
            } else if (("result".equalsIgnoreCase(step) || "testResult".equalsIgnoreCase(step)) && data instanceof HashMap) {
                activity.showResults((HashMap) data);
            }
        } else if (currentActivity instanceof UrineAnalyzerActivity) {
            UrineAnalyzerActivity activity = (UrineAnalyzerActivity) currentActivity;
            Log.d("UrineAnalyzerActivity", "========== 收到设备数据 ==========");
            Log.d("UrineAnalyzerActivity", "步骤 (step): " + step);
            Log.d("UrineAnalyzerActivity", "数据类型: " + (data != null ? data.getClass().getName() : "null"));
            Log.d("UrineAnalyzerActivity", "数据内容: " + data);
            Log.d("UrineAnalyzerActivity", "原始数据长度: " + (rawData != null ? rawData.length : 0));
            Log.d("UrineAnalyzerActivity", "==================================");
            // On the urine screen a start step posts its own UI task, even though start is
            // excluded from the timeout reset above.
            if ("start".equalsIgnoreCase(step)) {
                activity.runOnUiThread(new UrineAnalyzerRunnable(activity, 9));
            } else if ("battery".equalsIgnoreCase(step)) {
                Log.d("UrineAnalyzerActivity", "处理电池数据: " + data);
                String batteryText = "";
                if (data instanceof HashMap) {
                    Object battery = ((HashMap) data).get("battery");
                    if (battery != null) {
                        batteryText = "电量: " + battery + "%";
                    }
                } else if (data instanceof Integer) {
                    batteryText = "电量: " + data + "%";
                } else if (data != null) {
                    batteryText = "电量: " + data.toString();
                }
                activity.runOnUiThread(new UrineAnalyzerUpdater(activity, batteryText, 0));
            } else if ("message".equalsIgnoreCase(step)) {
                Log.d("UrineAnalyzerActivity", "========== 收到消息数据 ==========");
                Log.d("UrineAnalyzerActivity", "数据类型: " + (data != null ? data.getClass().getName() : "null"));
                Log.d("UrineAnalyzerActivity", "数据内容: " + data);
                String check;
                String desc;
                String code = "";
                if (data instanceof HashMap) {
                    HashMap map = (HashMap) data;
                    Log.d("UrineAnalyzerActivity", "消息字段列表:");
                    for (String key : (Set<String>) map.keySet()) {
                        Log.d("UrineAnalyzerActivity", "  [" + key + "] = " + map.get(key));
                    }
                    Object checkValue = map.get("check");
                    Object descValue = map.get("desc");
                    Object codeValue = map.get("code");
                    Object suggestionValue = map.get("suggestion");
                    check = checkValue != null ? checkValue.toString() : "";
                    desc = descValue != null ? descValue.toString() : "";
                    if (codeValue != null) {
                        code = codeValue.toString();
                    }
                    if (suggestionValue != null) {
                        suggestionValue.toString();
                    }
                } else {
                    check = "";
                    desc = "";
                }
                Log.d("UrineAnalyzerActivity", "解析结果: check=" + check + ", desc=" + desc + ", code=" + code);
                Log.d("UrineAnalyzerActivity", "==================================");
                // A self-check-complete description posts an extra UI task before the general
                // message task. Both are queued on the UI thread in that order.
                if ("自检完成".equals(desc)) {
                    activity.runOnUiThread(new UrineAnalyzerRunnable(activity, 2));
                }
                activity.runOnUiThread(new DispatchRunnable(17, activity, check, desc));
            } else if ("result".equalsIgnoreCase(step) || "testResult".equalsIgnoreCase(step)) {
                if (data instanceof HashMap) {
                    activity.handleUrineResult((HashMap) data);
                }
            } else {
                // Other steps use the map payload when there is one. detection_progress updates
                // only when progress is an Integer: 45 sets the bar to 45 and the status to "检测状态:
                // 检测中 (45%)". A Long or a string value is skipped.
                HashMap map = data instanceof HashMap ? (HashMap) data : null;
                if ("detection_start".equalsIgnoreCase(step)) {
                    activity.onDetectionStart();
                } else if ("detection_progress".equalsIgnoreCase(step)) {
                    if (map != null && map.containsKey("progress")) {
                        Object progressValue = map.get("progress");
                        if (progressValue instanceof Integer) {
                            int progress = (Integer) progressValue;
                            activity.progressBar.setProgress(progress);
                            activity.checkStatusText.setText("检测状态: 检测中 (" + progress + "%)");
                        }
                    }
                } else if ("detection_complete".equalsIgnoreCase(step)) {
                    activity.resetCheckUi();
                }
            }
        } else if (currentActivity instanceof KetoneUricAcidActivity) {
            KetoneUricAcidActivity activity = (KetoneUricAcidActivity) currentActivity;
            Log.d("KetoneUricAcidActivity", "========== 收到设备数据 ==========");
            Log.d("KetoneUricAcidActivity", "步骤: " + step);
            Log.d("KetoneUricAcidActivity", "数据类型: " + (data != null ? data.getClass().getName() : "null"));
            Log.d("KetoneUricAcidActivity", "数据内容: " + data);
            Log.d("KetoneUricAcidActivity", "==================================");
            if ("battery".equalsIgnoreCase(step)) {
                String batteryText = "";
                if (data instanceof HashMap) {
                    Object battery = ((HashMap) data).get("battery");
                    if (battery != null) {
                        batteryText = "电量: " + battery + "%";
                    }
                } else if (data instanceof Integer) {
                    batteryText = "电量: " + data + "%";
                } else if (data != null) {
                    batteryText = "电量: " + data.toString();
                }
                activity.runOnUiThread(new ActivityTextTask(activity, 25, batteryText));
            } else if ("message".equalsIgnoreCase(step)) {
                Log.d("KetoneUricAcidActivity", "========== 收到消息数据 ==========");
                Log.d("KetoneUricAcidActivity", "数据内容: " + data);
                String check;
                String desc;
                if (data instanceof HashMap) {
                    HashMap map = (HashMap) data;
                    for (String key : (Set<String>) map.keySet()) {
                        Log.d("KetoneUricAcidActivity", "  [" + key + "] = " + map.get(key));
                    }
                    Object checkValue = map.get("check");
                    Object descValue = map.get("desc");
                    check = checkValue != null ? checkValue.toString() : "";
                    desc = descValue != null ? descValue.toString() : "";
                } else {
                    check = "";
                    desc = "";
                }
                activity.runOnUiThread(new DispatchRunnable(3, activity, check, desc));
            } else if (("result".equalsIgnoreCase(step) || "testResult".equalsIgnoreCase(step)) && data instanceof HashMap) {
                activity.showResults((HashMap) data);
            }
        } else if (currentActivity instanceof BloodPressureMelnovelActivity) {
            ((BloodPressureMelnovelActivity) currentActivity).onDeviceData(data, step);
        } else if (currentActivity instanceof BloodLipidActivity) {
            BloodLipidActivity activity = (BloodLipidActivity) currentActivity;
            Log.d("BloodLipidActivity", "========== 收到设备数据 ==========");
            Log.d("BloodLipidActivity", "步骤 (step): " + step);
            Log.d("BloodLipidActivity", "数据类型: " + (data != null ? data.getClass().getName() : "null"));
            Log.d("BloodLipidActivity", "数据内容: " + data);
            Log.d("BloodLipidActivity", "原始数据长度: " + (rawData != null ? rawData.length : 0));
            Log.d("BloodLipidActivity", "==================================");
            // Same battery text rules as the other screens; here the fallback is built by string
            // concatenation, which gives the same text as toString.
            if ("battery".equalsIgnoreCase(step)) {
                String batteryText = "";
                if (data instanceof HashMap) {
                    Object battery = ((HashMap) data).get("battery");
                    if (battery != null) {
                        batteryText = "电量: " + battery + "%";
                    }
                } else if (data instanceof Integer) {
                    batteryText = "电量: " + data + "%";
                } else if (data != null) {
                    batteryText = "电量: " + data;
                }
                activity.runOnUiThread(new TaskRunnable2(activity, 8, batteryText));
            } else if ("message".equalsIgnoreCase(step)) {
                Log.d("BloodLipidActivity", "========== 收到消息数据 ==========");
                Log.d("BloodLipidActivity", "数据内容: " + data);
                String check;
                String desc;
                if (data instanceof HashMap) {
                    HashMap map = (HashMap) data;
                    for (String key : (Set<String>) map.keySet()) {
                        Log.d("BloodLipidActivity", "  [" + key + "] = " + map.get(key));
                    }
                    Object checkValue = map.get("check");
                    Object descValue = map.get("desc");
                    check = checkValue != null ? checkValue.toString() : "";
                    desc = descValue != null ? descValue.toString() : "";
                } else {
                    check = "";
                    desc = "";
                }
                // The lipid status task receives desc before check, the reverse of the check, desc
                // order used for the blood sugar task.
                activity.runOnUiThread(new app.receiver.TaskRunnable(6, activity, desc, check));
            } else if ("error".equalsIgnoreCase(step)) {
                // Error steps go straight to the lipid screen's handleError with the raw payload.
                activity.handleDeviceError(data);
            } else if ("countdown".equalsIgnoreCase(step)) {
                // 优先取原始数据第 6 字节作为倒计时秒数
                Integer seconds = null;
                // The raw byte is masked with 0xff to read it unsigned, so the byte value -56
                // becomes 200 seconds rather than a negative count. Frames of five bytes or fewer
                // fall back to the map keys.
                if (rawData != null && rawData.length > 5) {
                    seconds = rawData[5] & 0xff;
                } else if (data instanceof HashMap) {
                    HashMap map = (HashMap) data;
                    // Keys are tried in this order and the first one that parses wins.
                    // Double.intValue truncates, so 12.7 gives 12. If no key parses, seconds stays
                    // null and null is passed on.
                    String[] keys = {"value", "countdown", "second", "seconds", "time", "remain"};
                    for (String key : keys) {
                        Object value = map.get(key);
                        if (value != null) {
                            Double parsed = LipidIndicators.parseNumber(String.valueOf(value));
                            if (parsed != null) {
                                seconds = parsed.intValue();
                                break;
                            }
                        }
                    }
                }
                activity.runOnUiThread(new TaskRunnable2(activity, 9, seconds));
            } else if ("join".equalsIgnoreCase(step) || "start".equalsIgnoreCase(step)) {
                // A join step only marks the strip as inserted. A start step also clears the
                // measuring and result state and resets detection.
                activity.stripInserted = true;
                if ("start".equalsIgnoreCase(step)) {
                    activity.measuring = false;
                    activity.resultReceived = false;
                    activity.lastResult = null;
                    activity.resetDetection();
                    // After a finished test, a new start wipes the stored values and result views.
                    // It brings back the status and guide panels and hides the result, advice and
                    // action panels.
                    if (activity.testCompleted) {
                        activity.testCompleted = false;
                        activity.resultSaved = false;
                        activity.resultValues = new LinkedHashMap<>();
                        activity.resultContainer.removeAllViews();
                        activity.statusPanel.setVisibility(View.VISIBLE);
                        activity.resultPanel.setVisibility(View.GONE);
                        activity.advicePanel.setVisibility(View.GONE);
                        activity.guidePanel.setVisibility(View.VISIBLE);
                        activity.actionPanel.setVisibility(View.GONE);
                        activity.statusText.setText("检测状态: 等待滴入血液...");
                    }
                }
                // A start step has just cleared testCompleted, so it always shows the
                // waiting-for-blood text. A join after a finished test leaves the completed screen
                // untouched.
                if (!activity.testCompleted) {
                    activity.statusText.setText("检测状态: 等待滴入血液...");
                }
            } else if ("pullout".equalsIgnoreCase(step)) {
                // Pulling the strip stops measuring. A finished test keeps "检测完成" so its result
                // stays readable; otherwise the text asks for a new strip.
                activity.stripInserted = false;
                activity.measuring = false;
                if (activity.testCompleted) {
                    activity.statusText.setText("检测状态: 检测完成");
                } else {
                    activity.statusText.setText("检测状态: 等待插入试纸");
                }
            } else if (("result".equalsIgnoreCase(step) || "testResult".equalsIgnoreCase(step)) && data instanceof HashMap) {
                activity.showResults((HashMap) data);
            }
        }
    }

    /**
     * 启动检测页面；血糖检测需先插入试纸。
     */
    public final void startActivityChecked(Class<?> activityClass) {
        // Only the blood sugar screen depends on hasTestStrip. When the prompt dialog is created
        // it can be cancelled, and no screen opens. Other screens open directly with the person
        // extras.
        if (activityClass == BloodSugarActivity.class && !hasTestStrip) {
            Dialog dialog = AppUtils.showConfirmDialog(this, "提示", "请插入试纸", "知道了", null, null, null);
            if (dialog != null) {
                dialog.setCancelable(true);
            }
            return;
        }

        Intent intent = buildPersonIntent(activityClass);
        startActivity(intent);
    }

    /**
     * 创建一个包含当前选定个人信息的意图（如果有的话）。
     */
    public final Intent buildPersonIntent(Class<?> activityClass) {
        // Extras are added only when an id is chosen, and then all six together. With no id the
        // target screen gets none of them and falls back to its own defaults.
        Intent intent = new Intent(this, activityClass);
        if (selectedPersonId != null) {
            intent.putExtra("selectedPersonId", selectedPersonId);
            intent.putExtra("selectedPersonName", selectedPersonName);
            intent.putExtra("selectedPersonGender", selectedPersonGender);
            intent.putExtra("selectedPersonAge", selectedPersonAge);
            intent.putExtra("selectedPersonHeight", selectedPersonHeight);
            intent.putExtra("selectedPersonWeight", selectedPersonWeight);
        }
        return intent;
    }

    /**
     * 切换Tab：true=检测Tab，false=记录Tab
     */
    public final void switchTab(boolean toDetection) {
        // Switching to records requires a chosen person. Without one a toast appears and both
        // panels and tab styles stay as they were. Only a switch to records reloads the summary.
        if (toDetection) {
            detectionPanel.setVisibility(View.VISIBLE);
            recordsPanel.setVisibility(View.GONE);
            styleTab(detectionTabIcon, detectionTabLabel, true);
            styleTab(recordsTabIcon, recordsTabLabel, false);
        } else {
            // 若未选择检测人，直接返回不跳转
            if (selectedPersonId == null) {
                android.widget.Toast.makeText(this, "请先选择检测人", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            detectionPanel.setVisibility(View.GONE);
            recordsPanel.setVisibility(View.VISIBLE);
            styleTab(detectionTabIcon, detectionTabLabel, false);
            styleTab(recordsTabIcon, recordsTabLabel, true);
            refreshHealthSummary();
        }
    }

    /**
     * Loads the person's records once into allRecords, builds the header and per-type counts, then
     * applies the current filter. With name N, gender 男, age 30, height 170.0 and weight 65.5 the
     * header is "N (男, 30岁, 170cm, 65.5kg) - 检测记录". With no details it is "N - 检测记录", and with no
     * name it is "我的健康".
     */
    public final void refreshHealthSummary() {
        ArrayList records;
        if (selectedPersonId == null) {
            records = new ArrayList();
        } else {
            records = recordStore.listByKey(selectedPersonId);
        }
        allRecords = records;

        StringBuilder sb = new StringBuilder();
        if (selectedPersonName != null) {
            sb.append(selectedPersonName);
            // Zero or negative age, height and weight count as absent, as does an empty gender
            // string.
            boolean hasGender = selectedPersonGender != null && !selectedPersonGender.isEmpty();
            boolean hasAge = selectedPersonAge > 0;
            boolean hasHeight = selectedPersonHeight > 0;
            boolean hasWeight = selectedPersonWeight > 0;
            if (hasGender || hasAge || hasHeight || hasWeight) {
                sb.append(" (");
                if (hasGender) {
                    sb.append(this.selectedPersonGender);
                }
                if (hasGender && hasAge) {
                    sb.append(", ");
                }
                if (hasAge) {
                    sb.append(this.selectedPersonAge);
                    sb.append("岁");
                }
                // A separator is written only between two parts that are both present. Height and
                // weight alone give "(170cm, 65kg)" with no leading comma.
                if ((hasGender || hasAge) && (hasHeight || hasWeight)) {
                    sb.append(", ");
                }
                if (hasHeight) {
                    double h = this.selectedPersonHeight;
                    // 整数值不显示小数部分
                    if (h == Math.floor(h)) {
                        sb.append((int) h);
                    } else {
                        sb.append(h);
                    }
                    sb.append("cm");
                }
                if (hasHeight && hasWeight) {
                    sb.append(", ");
                }
                if (hasWeight) {
                    double w = this.selectedPersonWeight;
                    if (w == Math.floor(w)) {
                        sb.append((int) w);
                    } else {
                        sb.append(w);
                    }
                    sb.append("kg");
                }
                sb.append(")");
            }
            sb.append(" - 检测记录");
        } else {
            sb.append("我的健康");
        }
        headerTitle.setText(sb.toString());

        int totalCount = allRecords.size();
        int combinedCount = 0;
        int bloodSugarCount = 0;
        int ketoneCount = 0;
        int urineCount = 0;
        int pressureCount = 0;
        int lipidCount = 0;
        // Records whose type matches none of the six names count only toward the total, so the six
        // counts can add up to less than it.
        Iterator it = allRecords.iterator();
        while (it.hasNext()) {
            String type = ((HealthTestRecord) it.next()).getTestType();
            if ("combined".equals(type)) {
                combinedCount++;
            } else if ("blood_sugar".equals(type)) {
                bloodSugarCount++;
            } else if ("ketone_uric_acid".equals(type)) {
                ketoneCount++;
            } else if ("urine".equals(type)) {
                urineCount++;
            } else if ("blood_pressure".equals(type)) {
                pressureCount++;
            } else if ("blood_lipid".equals(type)) {
                lipidCount++;
            }
        }
        totalCountText.setText(String.valueOf(totalCount));
        combinedCountText.setText(String.valueOf(combinedCount));
        bloodSugarCountText.setText(String.valueOf(bloodSugarCount));
        ketoneCountText.setText(String.valueOf(ketoneCount));
        urineCountText.setText(String.valueOf(urineCount));
        pressureCountText.setText(String.valueOf(pressureCount));
        lipidCountText.setText(String.valueOf(lipidCount));
        applyRecordFilter();
    }

    public final void applyRecordFilter() {
        // Filters from allRecords, not from the adapter's list, so switching filters never loses
        // records. A record with a null type is kept only under "all". The adapter's list is
        // replaced and refreshed, and the empty label takes the list's place when nothing matches.
        ArrayList filteredRecords = new ArrayList();
        Iterator it = allRecords.iterator();
        while (it.hasNext()) {
            HealthTestRecord record = (HealthTestRecord) it.next();
            if ("all".equals(selectedFilter) || selectedFilter.equals(record.getTestType())) {
                filteredRecords.add(record);
            }
        }
        HealthRecordsAdapter healthRecordsAdapter = this.recordsAdapter;
        healthRecordsAdapter.records = filteredRecords;
        healthRecordsAdapter.notifyDataSetChanged();
        boolean isEmptyList = filteredRecords.isEmpty();
        recordsList.setVisibility(isEmptyList ? View.GONE : View.VISIBLE);
        emptyText.setVisibility(isEmptyList ? View.VISIBLE : View.GONE);
    }

    /**
     * Restyles every chip, marking only the row that is the same object as selectedRow, then
     * stores the filter and reapplies it. A row that is none of the seven leaves every chip
     * unselected, though the filter still changes.
     */
    public final void selectFilter(LinearLayout selectedRow, String filterType) {
        LinearLayout tempStyle = filterAllRow;
        styleFilterChip(tempStyle, filterAllLabel, selectedRow == tempStyle);

        LinearLayout tempBS = filterBloodSugarRow;
        styleFilterChip(tempBS, filterBloodSugarLabel, selectedRow == tempBS);

        LinearLayout tempK = filterKetoneRow;
        styleFilterChip(tempK, filterKetoneLabel, selectedRow == tempK);

        LinearLayout tempU = filterUrineRow;
        styleFilterChip(tempU, filterUrineLabel, selectedRow == tempU);

        LinearLayout tempP = filterPressureRow;
        styleFilterChip(tempP, filterPressureLabel, selectedRow == tempP);

        LinearLayout tempL = filterLipidRow;
        styleFilterChip(tempL, filterLipidLabel, selectedRow == tempL);

        LinearLayout tempC = filterCombinedRow;
        styleFilterChip(tempC, filterCombinedLabel, selectedRow == tempC);

        selectedFilter = filterType;
        applyRecordFilter();
    }

    /**
     * Selected and unselected chips differ both in background drawable and in label color
     * resource.
     */
    public final void styleFilterChip(LinearLayout row, TextView label, boolean selected) {
        row.setBackgroundResource(selected ? R.drawable.bg_person_row_selected : R.drawable.bg_person_row);
        int colorRes = selected ? R.color.album_filter_selected_text : R.color.tab_active_text;
        label.setTextColor(getColor(colorRes));
    }

    /**
     * One color resource tints both the label and the icon of a tab, so the two always match.
     */
    public final void styleTab(ImageView icon, TextView label, boolean selected) {
        int colorRes = selected ? R.color.brand_accent : R.color.word_saved_text;
        label.setTextColor(getColor(colorRes));
        icon.setColorFilter(getColor(colorRes));
    }

    /**
     * The name is shown only when both id and name are set; otherwise the "请选择" placeholder
     * appears in a different color.
     */
    public final void updateSelectedPersonName() {
        if (selectedPersonId != null && selectedPersonName != null) {
            personNameText.setText(selectedPersonName != null ? selectedPersonName : "");
            personNameText.setTextColor(getColor(R.color.person_item_text));
        } else {
            personNameText.setText("请选择");
            personNameText.setTextColor(getColor(R.color.tab_active_text));
        }
    }

    /**
     * Null text fields are stored as "", which onCreate treats as no selection. Height and weight
     * are narrowed to float, so they keep only float precision.
     */
    public final void savePersonPrefs() {
        // 保存选择的检测人
        App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("last_selected_person_id", selectedPersonId != null ? selectedPersonId : "")
                .putString("last_selected_person_name", selectedPersonName != null ? selectedPersonName : "")
                .putString("last_selected_person_gender", selectedPersonGender != null ? selectedPersonGender : "")
                .putInt("last_selected_person_age", selectedPersonAge)
                .putFloat("last_selected_person_height", (float) selectedPersonHeight)
                .putFloat("last_selected_person_weight", (float) selectedPersonWeight)
                .apply();
    }

    /**
     * Removes all six keys. It is static because it touches only App preferences, not this
     * activity's fields.
     */
    public static void clearSavedPerson() {
        App.getInstance().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                .edit()
                .remove("last_selected_person_id")
                .remove("last_selected_person_name")
                .remove("last_selected_person_gender")
                .remove("last_selected_person_age")
                .remove("last_selected_person_height")
                .remove("last_selected_person_weight")
                .apply();
    }

    /**
     * Returns quietly if the views are not yet bound. A connected device with an empty model is
     * still shown as not connected, so callers pass "" for the disconnected case.
     */
    public final void updateDeviceStatus(String model, boolean connected) {
        if (deviceStatusText == null) return;
        if (connected && !model.isEmpty()) {
            deviceStatusText.setText("设备状态: 已连接 (" + model + ")");
            deviceStatusText.setBackgroundColor(Color.parseColor("#2E7D32"));
        } else {
            deviceStatusText.setText("设备状态: 未连接");
            deviceStatusText.setBackgroundColor(Color.parseColor("#D32F2F"));
        }
    }

    /**
     * The confirm button runs HealthDetectorActionRunnable with tag 2; the cancel button is given
     * no action.
     */
    public final void showDeviceNotConnectedDialog() {
        AppUtils.showConfirmDialog(
                this, "设备未连接",
                "请先连接 AI 体检智诊仪。将设备开机并靠近手机，回到首页点「连接设备」。",
                "去连接", new HealthDetectorActionRunnable(this, 2), "取消", null);
    }

    /**
     * Builds a person management dialog from a list of TestPerson objects. Each row shows the
     * person's description followed by an edit link and a delete link; both links receive the
     * dialog, their own callback and that row's person. The confirm and import buttons are hidden.
     */
    public final void showPersonPicker(List persons) {
        HealthDetectorCallback healthDetectorEditCallback = new HealthDetectorCallback(this, 3);
        HealthDetectorCallback healthDetectorDeleteCallback = new HealthDetectorCallback(this, 4);
        AlertDialog dialog = null;
        // Nothing is built or shown while the activity is finishing or destroyed; activeDialog
        // then becomes null.
        if (!isFinishing() && !isDestroyed()) {
            View Buttons = LayoutInflater.from(this).inflate(R.layout.dialog_person_picker, null);
            TextView title = Buttons.findViewById(R.id.dialogTitle);
            TextView btnConfirm = Buttons.findViewById(R.id.btnConfirm);
            TextView emptyText = Buttons.findViewById(R.id.hd_empty_text);
            ScrollView scrollView = Buttons.findViewById(R.id.personListScroll);
            LinearLayout personList = Buttons.findViewById(R.id.personList);
            TextView btnCancel = Buttons.findViewById(R.id.btnCancel);
            TextView btnImportFace = Buttons.findViewById(R.id.btnImportFace);

            title.setText("管理检测人");
            emptyText.setText("暂无检测人，请添加");
            btnConfirm.setVisibility(View.GONE);
            btnImportFace.setVisibility(View.GONE);
            btnCancel.setText("返回");

            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) btnCancel.getLayoutParams();
            // -1 is MATCH_PARENT and the start margin is cleared, so with the confirm button
            // hidden the back button spans the full width.
            params.width = -1;
            params.setMarginStart(0);
            btnCancel.setLayoutParams(params);

            dialog = new AlertDialog.Builder(this).setView(Buttons).create();
            // An empty list hides the scroll area and shows the empty text instead.
            if (persons.isEmpty()) {
                scrollView.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            } else {
                emptyText.setVisibility(View.GONE);
                for (int i = 0; i < persons.size(); i++) {
                    TestPerson person = (TestPerson) persons.get(i);
                    View.OnClickListener editToSelect = new ActionClickListener3(dialog, healthDetectorEditCallback, person, 15);
                    View.OnClickListener deleteListener = new ActionClickListener3(dialog, healthDetectorDeleteCallback, person, 13);
                    LinearLayout item = new LinearLayout(this);
                    // Orientation 0 is horizontal, so name, edit and delete sit in one row.
                    item.setOrientation(LinearLayout.HORIZONTAL);
                    item.setGravity(Gravity.CENTER_VERTICAL);
                    int pad = AppUtils.dpToPx(this, 4.0f);
                    item.setPadding(pad, pad, pad, pad);
                    item.setMinimumHeight(AppUtils.dpToPx(this, 56.0f));

                    TextView nameView = new TextView(this);
                    nameView.setText(person.describe());
                    nameView.setTextColor(getColor(R.color.person_item_text));
                    nameView.setTextSize(14.0f);
                    // Width 0 with weight 1 lets the name take whatever space the two links leave;
                    // -2 is WRAP_CONTENT for the height.
                    nameView.setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1.0f));
                    item.addView(nameView);

                    TextView encounter = new TextView(this);
                    encounter.setText("编辑");
                    encounter.setTextColor(getColor(R.color.brand_accent));
                    encounter.setTextSize(14.0f);
                    int editPad = AppUtils.dpToPx(this, 10.0f);
                    int editVPad = AppUtils.dpToPx(this, 8.0f);
                    encounter.setPadding(editPad, editVPad, editPad, editVPad);
                    encounter.setOnClickListener(editToSelect);
                    item.addView(encounter);
                    TextView icon = new TextView(this);
                    icon.setText("删除");
                    icon.setTextColor(getColor(R.color.score_poor_text));
                    icon.setTextSize(14.0f);
                    int iconPad = AppUtils.dpToPx(this, 10.0f);
                    int iconVPad = AppUtils.dpToPx(this, 8.0f);
                    int iconEnd = AppUtils.dpToPx(this, 4.0f);
                    icon.setPadding(iconPad, iconVPad, iconEnd, iconVPad);
                    icon.setOnClickListener(deleteListener);
                    item.addView(icon);

                    personList.addView(item);
                    // Dividers go only between rows: three persons get two dividers, and one
                    // person gets none.
                    if (i < persons.size() - 1) {
                        personList.addView(AppUtils.createDivider(this));
                    }
                }
                // Posted to run later on the UI thread, after this method has finished and the
                // dialog has been shown.
                scrollView.post(new UiDispatchTask(7, this, personList, scrollView));
            }
            btnCancel.setOnClickListener(new DismissClickListener(dialog, 0));
            AppUtils.styleDialogWindow(dialog, 0);
            dialog.show();
        }
        activeDialog = dialog;
    }

    /**
     * Needs a chosen person; otherwise it returns before touching App state. It builds a key from
     * the person id and recent record results, stores the key, loading flag, report JSON and trend
     * JSON in App, opens the diagnosis screen and starts a background thread.
     */
    public final void startCombinedAnalysis(String trigger) {
        String selectedId = this.selectedPersonId;
        if (selectedId == null) {
            return;
        }
        LinkedHashMap recentByType = CombinedAiAdvice.recentRecordsByType(this, selectedId);
        // The key is a plain concatenation, not a digest. Id p1 with one record of type T whose
        // results are J gives "combined:p1:T=J;". Types follow recordTypes order and null results
        // add nothing between = and ;, so the same data always gives the same key.
        StringBuilder hashInputBuilder = new StringBuilder("combined:").append(selectedId).append(":");
        for (String type : CombinedAiAdvice.recordTypes) {
            List records = (List) recentByType.get(type);
            if (records != null) {
                for (HealthTestRecord record : (List<HealthTestRecord>) records) {
                    hashInputBuilder.append(type).append("=")
                        .append(record.getResultsJson() != null ? record.getResultsJson() : "").append(";");
                }
            }
        }
        String reportHash = hashInputBuilder.toString();
        App app = App.getInstance();
        app.setCurrentAiAdviceKey(reportHash);
        // App state is written in the order key, loading flag, report JSON, trend JSON, all before
        // AiDiagnosisActivity is started below.
        app.setAiAdviceLoadingForKey(reportHash, true);

        // 计算综合评分报告
        app.setCurrentAiAdviceReportJson(HealthScoreCalculator.toJson2(
                HealthScoreCalculator.buildReportFromRecords(
                        CombinedAiAdvice.latestRecordsPerType(this, this.selectedPersonId))));

        // 构建趋势数据
        String trendJson = null;
        // Trend data is optional. It is built only when the person has records and a report
        // results; any exception is logged and trend stays null, and that null is still stored in
        // App.
        try {
            String pid = this.selectedPersonId;
            ArrayList latestResults = CombinedAiAdvice.latestRecordsPerType(this, pid);
            if (!latestResults.isEmpty()) {
                LinkedHashMap rect = CombinedAiAdvice.recentRecordsByType(this, pid);
                HealthReport report = HealthScoreCalculator.buildReportFromRecords(latestResults);
                if (report != null) {
                    // The overall score of a freshly built report and the current time go into the
                    // trend.
                    trendJson = CombinedAiAdvice.buildTrendJson(this, pid, rect, report.overallScore, System.currentTimeMillis());
                }
            }
        } catch (Exception e) {
            Log.e("CombinedAiAdvice", "构建趋势数据失败", e);
        }
        app.setCurrentAiAdviceTrendJson(trendJson);

        startActivity(new Intent(this, AiDiagnosisActivity.class));
        // The person fields are copied into locals before the thread starts, so the background
        // work uses the selection as it was at this call even if it changes later.
        String personId = this.selectedPersonId;
        String personName = this.selectedPersonName;
        String personGender = this.selectedPersonGender;
        int personAge = this.selectedPersonAge;
        double personHeight = this.selectedPersonHeight;
        double personWeight = this.selectedPersonWeight;
        (new Thread(new AiAdviceRunnable(this, reportHash, personId, trigger, personGender, personAge, personHeight, personWeight, personName))).start();
    }
}
