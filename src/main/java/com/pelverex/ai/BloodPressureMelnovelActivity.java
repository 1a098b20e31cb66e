/*
 * Runs one blood-pressure measurement on a shared device manager, displays the result, saves it as
 * a health record and then opens AI advice, with an optional tongue photo as extra context.
 * onCreate reads the selected person from the intent, wires the buttons and resets the manager's
 * cached result. onResume registers onDeviceData as the device callback and onPause removes it, so
 * device events reach this screen only while it is in the foreground. A result event feeds
 * showBloodPressureResult, which fills resultMap, renders rows and stores a record whose id is
 * kept in recordId. The stop button then calls requestAiAdvice, which builds a report from
 * resultMap and analyses the photo and prompt on a background thread.
 */
package com.pelverex.ai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.HealthScoreCalculator;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.TestPersonStore;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.RemoteAiConfig;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeMap;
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

public class BloodPressureMelnovelActivity extends androidx.appcompat.app.BaseActivity {
    public static final String TAG = "BloodPressureMelnovelAct";

    public TextView titleText;
    public TextView statusText;
    private LinearLayout resultContainer;
    private TextView emptyHint;
    private ImageButton backButton;
    TextView startButton;
    TextView stopButton;

    /**
     * Connect timeout is 60 s and read/write timeouts are 120 s; the client is used by
     * recognizeTongueImage for the multipart photo upload.
     */
    private OkHttpClient httpClient;

    // 设备管理
    private UrineAnalyzerManager deviceManager;
    /**
     * Returns from the tongue camera screen; photoPath is only overwritten when that screen
     * reports RESULT_OK with a non-empty path, so a cancelled capture keeps the previous photo.
     */
    ActivityResultLauncher<Intent> cameraLauncher;

    // 测试人存储
    TestPersonStore imageStorage;

    // 测量结果
    boolean resultShown = false;
    /**
     * Holds the label-to-text rows shown for the latest result, in display order; it is the single
     * source for the saved record, the advice key, the report JSON and the prompt text, so it must
     * be filled before the stop button switches to AI advice.
     */
    final LinkedHashMap<String, String> resultMap = new LinkedHashMap<>();

    // 测试人信息
    String personId = null;
    /**
     * Person fields come from intent extras; numeric ones default to 0, which buildAdvicePrompt
     * treats as unknown and leaves out.
     */
    private String personName = null;
    private String personGender = null;
    private int personAge = 0;
    private double personHeight = 0;
    private double personWeight = 0;
    // 记录 ID
    String recordId = null;
    // 照片路径
    String photoPath = null;

    // 拍照开始时间
    long cameraStartTime = 0;
    // 进行中的操作；为 null 时 processNextOperation 继续下一步
    String pendingOperation = null;


    private static final String AI_BP_API_KEY = "YOUR_API_KEY";
    static final String productKey = RemoteAiConfig.getAdviceUrl();
    /**
     * Camera-permission request; on grant it re-enters startTongueCapture, which now passes the
     * permission check and opens the camera.
     */
    private ActivityResultLauncher<String> permissionLauncher;

    /**
     * Owns the saved records; recordId refers to a record it returned and is reused by
     * requestAiAdvice and selectPerson.
     */
    HealthRecordStore recordStore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_pressure_test);
        AppUtils.applyWindowInsets(this);

        // Registered here and again in onResume because onPause clears it, so the app-wide current
        // activity follows whichever screen is in front.
        App.getInstance().setCurrentActivity(this);

        // 获取传递的测试人信息
        personId = getIntent().getStringExtra("selectedPersonId");
        personName = getIntent().getStringExtra("selectedPersonName");
        personGender = getIntent().getStringExtra("selectedPersonGender");
        personAge = getIntent().getIntExtra("selectedPersonAge", 0);
        personHeight = getIntent().getDoubleExtra("selectedPersonHeight", 0);
        personWeight = getIntent().getDoubleExtra("selectedPersonWeight", 0);

        // 初始化存储
        recordStore = new HealthRecordStore(this);
        imageStorage = new TestPersonStore(this);

        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        titleText = findViewById(R.id.titleText);
        statusText = findViewById(R.id.statusText);
        resultContainer = findViewById(R.id.resultContainer);
        emptyHint = findViewById(R.id.emptyHint);
        backButton = findViewById(R.id.backButton);
        startButton = findViewById(R.id.startButton);
        stopButton = findViewById(R.id.stopButton);

        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        startTongueCapture();
                    } else {
                        Toast.makeText(this, "需要相机权限才能进行拍照测量", Toast.LENGTH_SHORT).show();
                    }
                }
        );

        // 初始化舌象拍照返回结果
        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result != null && result.getResultCode() == RESULT_OK && result.getData() != null) {
                        Intent data = result.getData();
                        String savedPath = data.getStringExtra(TongueCameraActivity.EXTRA_PHOTO_PATH);
                        if (savedPath != null && !savedPath.isEmpty()) {
                            photoPath = savedPath;
                            Log.d(TAG, "舌象照片已保存: " + photoPath);
                        }
                    }
                }
        );

        // The manager is shared through App so an existing device connection is reused; it is only
        // created and published when none exists yet.
        deviceManager = App.getInstance().getUrineAnalyzerManager();
        if (deviceManager == null) {
            deviceManager = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(deviceManager);
        }
        // 清空设备缓存的检测结果
        deviceManager.cachedResults = null;
        deviceManager.cacheTime = 0L;
        Log.d("UrineAnalyzerManager", "已清空缓存检测结果");

        backButton.setOnClickListener(v -> finish());

        // With no person selected this goes straight to startTongueCapture, which then only shows
        // the select-person toast; otherwise the dialog text depends on whether a tongue photo
        // already exists for the person; its photo button runs startTongueCapture and its skip
        // button startMeasurement.
        startButton.setOnClickListener(v -> {
            if (personId == null) {
                startTongueCapture();
            } else {
                AppUtils.showTonguePhotoDialog(
                        BloodPressureMelnovelActivity.this,
                        HexUtil.hasTonguePhoto(BloodPressureMelnovelActivity.this, personId) ?
                                "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。" :
                                "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。",
                        this::startTongueCapture,
                        this::startMeasurement
                );
            }
        });

        // The same button has two roles: before a result is shown it closes the screen, after
        // showBloodPressureResult sets resultShown it starts the AI advice flow.
        stopButton.setOnClickListener(v -> {
            if (resultShown) {
                requestAiAdvice();
            } else {
                finish();
            }
        });

        // Replaces any layout content with a single centred prompt; showBloodPressureResult clears
        // the container again before drawing result rows.
        emptyHint.setVisibility(View.GONE);
        resultContainer.removeAllViews();

        TextView hintView = new TextView(this);
        hintView.setText("请启动血压测量");
        hintView.setTextColor(getColor(R.color.text_secondary));
        hintView.setTextSize(16);
        hintView.setGravity(Gravity.CENTER);
        hintView.setPadding(32, 32, 32, 32);
        resultContainer.addView(hintView);

        // The initial status only reflects whether the device is connected at this moment; later
        // device events overwrite it.
        if (deviceManager != null && deviceManager.isConnected()) {
            statusText.setText("检测状态: 请启动测量");
        } else {
            statusText.setText("检测状态: 等待设备连接...");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        if (deviceManager != null) {
            // Registered on resume and cleared on pause, so onDeviceData only runs while this
            // screen is visible and another screen can take the callback over.
            deviceManager.setCallback(new DeviceEventDispatcher(this, 6));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (deviceManager != null) {
            deviceManager.setCallback(null);
        }
        App.getInstance().clearCurrentActivity();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        App.getInstance().clearCurrentActivity();
    }

    /**
     * Requires a connected device; otherwise it only shows a toast and leaves the buttons
     * untouched.
     */
    void startMeasurement() {
        if (deviceManager == null || !deviceManager.isConnected()) {
            Toast.makeText(this, "设备未连接，无法开始测量", Toast.LENGTH_SHORT).show();
            return;
        }

        // The start button is disabled before sending so repeated taps cannot send the start
        // command again; it is restored only when both sends fail.
        statusText.setText("检测状态: 检测中，请勿乱动");
        startButton.setEnabled(false);
        startButton.setText("测量中...");

        // 先尝试指令 15，失败再尝试指令 14
        boolean sent = deviceManager.startCheck(15);
        if (!sent) {
            sent = deviceManager.startCheck(14);
        }
        if (sent) {
            Log.d(TAG, "血压检测启动指令已发送");
        } else {
            Log.w(TAG, "血压检测启动指令发送失败，设备可能不支持血压检测或已被占用");
            Toast.makeText(this, "启动血压检测失败，请确认设备支持血压功能", Toast.LENGTH_LONG).show();
            startButton.setEnabled(true);
            startButton.setText("开始测量");
            statusText.setText("检测状态: 启动失败，请重试");
        }
    }

    /**
     * Dispatches on the case-insensitive event type: result or testResult carrying a HashMap goes
     * to showBloodPressureResult, battery updates the status line, error opens the error page, and
     * any other type is treated as measurement progress.
     */
    void onDeviceData(Object data, String type) {
        Log.d(TAG, "========== 收到设备数据 ==========");
        Log.d(TAG, "步骤: " + type);
        Log.d(TAG, "数据类型: " + (data != null ? data.getClass().getName() : "null"));
        Log.d(TAG, "数据内容: " + data);
        Log.d(TAG, "==================================");

        if ("result".equalsIgnoreCase(type) || "testResult".equalsIgnoreCase(type)) {
            // Result data that is not a HashMap is ignored without any UI change.
            if (data instanceof HashMap) {
                @SuppressWarnings("unchecked")
                HashMap<String, Object> result = (HashMap<String, Object>) data;
                showBloodPressureResult(result);
            }
        } else if ("battery".equalsIgnoreCase(type)) {
            // Battery data is accepted as a map with a battery entry, a bare Integer shown with a
            // percent sign, or any other object shown through toString; a map without that entry
            // leaves the status line blank.
            String batteryText = "";
            if (data instanceof HashMap) {
                HashMap<?, ?> map = (HashMap<?, ?>) data;
                Object battery = map.get("battery");
                if (battery != null) {
                    batteryText = "电量: " + battery + "%";
                }
            } else if (data instanceof Integer) {
                batteryText = "电量: " + data + "%";
            } else if (data != null) {
                batteryText = "电量: " + data.toString();
            }
            final String finalBatteryText = batteryText;
            // Posted to the UI thread because the device callback is not assumed to arrive on it.
            runOnUiThread(() -> statusText.setText(finalBatteryText));
        } else if ("error".equalsIgnoreCase(type)) {
            // A device error opens the error page through the detector's path (ActionRunnable2
            // kind 2), whose callback this screen's replaces while it is shown.
            HashMap<?, ?> error = data instanceof HashMap ? (HashMap<?, ?>) data : new HashMap<>();
            runOnUiThread(new ActionRunnable2(this, java.util.Objects.toString(error.get("desc"), ""),
                    java.util.Objects.toString(error.get("suggestion"), ""), java.util.Objects.toString(error.get("check"), ""),
                    java.util.Objects.toString(error.get("stripName"), ""), 2));
        } else {
            // Progress events switch the UI into the measuring state only until a result is shown,
            // so late events after completion do not bring back the disabled start button.
            if (!resultShown) {
                runOnUiThread(() -> {
                    statusText.setText("检测状态: 检测中，请勿乱动");
                    startButton.setEnabled(false);
                    startButton.setText("测量中...");
                });
            }
            if ("message".equalsIgnoreCase(type)) {
                Log.d(TAG, "========== 收到消息数据 ==========");
                Log.d(TAG, "数据内容: " + data);
                String check = "";
                String desc = "";
                // Only the check and desc entries are used: check goes to the status line and desc
                // under a fixed heading in the hint; missing entries become empty strings, so a
                // non-map message still updates both views with blank text.
                if (data instanceof HashMap) {
                    HashMap<?, ?> map = (HashMap<?, ?>) data;
                    for (Object key : map.keySet()) {
                        Log.d(TAG, "  [" + key + "] = " + map.get(key));
                    }
                    Object checkVal = map.get("check");
                    Object descVal = map.get("desc");
                    if (checkVal != null) check = checkVal.toString();
                    if (descVal != null) desc = descVal.toString();
                }
                final String finalCheck = check;
                final String finalDesc = desc;
                runOnUiThread(() -> {
                    statusText.setText("检测状态: " + finalCheck);
                    String hintText = "正在检测血压...\n" + finalDesc;
                    emptyHint.setText(hintText);
                    if (!resultShown) {
                        emptyHint.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * Reduces the raw device map to display rows, rebuilds the result list, switches the buttons
     * to the finished state and saves a record; an empty or null map is ignored.
     */
    @SuppressWarnings("unchecked")
    public void showBloodPressureResult(HashMap<String, Object> result) {
        if (result == null || result.isEmpty()) {
            return;
        }

        Log.d(TAG, "========== 血压检测结果 ==========");
        for (Object key : result.keySet()) {
            Log.d(TAG, "  [" + key + "] = " + result.get(key));
        }
        // The JSON copy is only for logging; a failure here is logged and does not stop the
        // display.
        try {
            JSONObject json = new JSONObject(result);
            Log.d(TAG, "血压检测结果 JSON: " + json.toString(2));
        } catch (Exception e) {
            Log.e(TAG, "JSON 格式化失败：" + e.getMessage());
        }

        LinkedHashMap<String, String> displayResults = new LinkedHashMap<>();
        // Each lookup gets synonyms in priority order, including Chinese labels and short codes;
        // findValueByKeys tries exact names before substring matches.
        Object sbpValue = findValueByKeys(result, "systolic", "SYS", "收缩压", "高压", "sbp", "SBP", "sys", "Sys");
        Object dbpValue = findValueByKeys(result, "diastolic", "DIA", "舒张压", "低压", "dbp", "DBP", "dia", "Dia");
        Object prValue = findValueByKeys(result, "pulse", "PUL", "脉搏", "心率", "heartRate", "HR", "pr", "PR", "heart_rate", "bpm", "BPM", "pul");

        // Classification works on the parsed number: below 90 is low, below 140 normal, else high;
        // for example 139.5 is normal and 140 is high. A value that does not parse is shown as raw
        // text with the range but no status.
        if (sbpValue != null) {
            try {
                double sbpNum = Double.parseDouble(sbpValue.toString());
                String status = sbpNum < 90 ? "偏低" : (sbpNum < 140 ? "正常" : "偏高");
                displayResults.put("收缩压(SYS)", String.format("%.0f mmHg", sbpNum));
                displayResults.put("收缩压参考范围", "正常：90-139 mmHg。当前状态：" + status);
            } catch (NumberFormatException e) {
                displayResults.put("收缩压(SYS)", sbpValue.toString() + " mmHg");
                displayResults.put("收缩压参考范围", "正常：90-139 mmHg");
            }
        }

        // Diastolic thresholds: below 60 low, below 90 normal, otherwise high; for example 89 is
        // normal and 90 is high.
        if (dbpValue != null) {
            try {
                double dbpNum = Double.parseDouble(dbpValue.toString());
                String status = dbpNum < 60 ? "偏低" : (dbpNum < 90 ? "正常" : "偏高");
                displayResults.put("舒张压(DIA)", String.format("%.0f mmHg", dbpNum));
                displayResults.put("舒张压参考范围", "正常：60-89 mmHg。当前状态：" + status);
            } catch (NumberFormatException e) {
                displayResults.put("舒张压(DIA)", dbpValue.toString() + " mmHg");
                displayResults.put("舒张压参考范围", "正常：60-89 mmHg");
            }
        }

        // Unlike pressure, the pulse upper bound is inclusive: 100 counts as normal and 101 as
        // high.
        if (prValue != null) {
            try {
                double prNum = Double.parseDouble(prValue.toString());
                String status = prNum < 60 ? "偏低" : (prNum <= 100 ? "正常" : "偏高");
                displayResults.put("脉搏(PR)", String.format("%.0f 次/分", prNum));
                displayResults.put("脉搏参考范围", "正常：60-100 次/分。当前状态：" + status);
            } catch (NumberFormatException e) {
                displayResults.put("脉搏(PR)", prValue.toString() + " 次/分");
                displayResults.put("脉搏参考范围", "正常：60-100 次/分");
            }
        }

        // Used only when none of the three values were found: every non-null entry is shown as-is
        // except the listed bookkeeping keys, compared in lower case.
        if (displayResults.isEmpty()) {
            for (Object key : result.keySet()) {
                Object value = result.get(key);
                if (value != null && key != null) {
                    String keyStr = key.toString().toLowerCase();
                    if (!keyStr.equals("raw_data") && !keyStr.equals("reflectance")
                            && !keyStr.equals("temp") && !keyStr.equals("code")
                            && !keyStr.equals("strip") && !keyStr.equals("checkcode")
                            && !keyStr.equals("check") && !keyStr.equals("stripname")
                            && !keyStr.equals("step") && !keyStr.equals("type")) {
                        displayResults.put(key.toString(), value.toString());
                    }
                }
            }
        }

        // resultMap is replaced rather than merged, so a second result event fully overrides the
        // first.
        resultMap.clear();
        resultMap.putAll(displayResults);

        emptyHint.setVisibility(View.GONE);
        resultContainer.removeAllViews();

        for (String key : displayResults.keySet()) {
            String value = displayResults.get(key);
            // Colour is chosen by text content with high checked first: any value containing the
            // high or low character gets the warning or accent colour, a value containing only the
            // normal status gets the success colour, and a plain number keeps the primary colour.
            int valueColor = getColor(R.color.text_primary);
            if (value.contains("偏高") || value.contains("高")) {
                valueColor = getColor(R.color.warning_color);
            } else if (value.contains("偏低") || value.contains("低")) {
                valueColor = getColor(R.color.accent_color);
            } else if (value.contains("正常")) {
                valueColor = getColor(R.color.success_color);
            }

            View lineView = new View(this);
            lineView.setBackgroundColor(getColor(R.color.divider_color));
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, 1);
            lineParams.setMargins(0, 8, 0, 8);
            lineView.setLayoutParams(lineParams);
            resultContainer.addView(lineView);

            // Reference-range rows stack label and text vertically because the range text is long;
            // value rows put the label on a weighted left column and the value right-aligned.
            if (key.contains("参考范围")) {
                LinearLayout rangeLayout = new LinearLayout(this);
                rangeLayout.setOrientation(LinearLayout.VERTICAL);
                rangeLayout.setPadding(0, 16, 0, 16);
                rangeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView rangeKey = new TextView(this);
                rangeKey.setText(key);
                rangeKey.setTextColor(getColor(R.color.text_primary));
                rangeKey.setTextSize(16);
                rangeKey.setGravity(Gravity.START);

                TextView rangeVal = new TextView(this);
                rangeVal.setText(value);
                rangeVal.setTextColor(valueColor);
                rangeVal.setTextSize(14);
                rangeVal.setGravity(Gravity.START);
                rangeVal.setPadding(0, 8, 0, 0);

                rangeLayout.addView(rangeKey);
                rangeLayout.addView(rangeVal);
                resultContainer.addView(rangeLayout);
            } else {
                LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemLayout.setPadding(0, 16, 0, 16);
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                TextView keyView = new TextView(this);
                keyView.setText(key);
                keyView.setTextColor(getColor(R.color.text_primary));
                keyView.setTextSize(16);
                keyView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                keyView.setGravity(Gravity.START);

                TextView valView = new TextView(this);
                valView.setText(value);
                valView.setTextColor(valueColor);
                valView.setTextSize(16);
                valView.setLayoutParams(new LinearLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
                valView.setGravity(Gravity.END);

                itemLayout.addView(keyView);
                itemLayout.addView(valView);
                resultContainer.addView(itemLayout);
            }
        }

        // Setting resultShown here is what turns the stop button into the AI advice trigger.
        resultShown = true;
        startButton.setVisibility(View.GONE);
        stopButton.setVisibility(View.VISIBLE);
        statusText.setText("检测状态: 测量完成");

        // Every displayed result creates a new record with a fresh UUID; upsertAndGetId returns
        // the id kept in recordId. A save failure is only logged, leaving recordId as it was while
        // the result stays on screen.
        if (!resultMap.isEmpty()) {
            try {
                HealthTestRecord record = new HealthTestRecord();
                record.setId(UUID.randomUUID().toString());
                record.setPersonId(personId);
                record.setTestType("blood_pressure");
                record.setTestTypeName("血压");
                record.setTestTime(System.currentTimeMillis());
                record.setResultsJson(new Gson().toJson(resultMap));
                if (photoPath != null && !photoPath.isEmpty()) {
                    record.setFacePhotoPath(photoPath);
                }
                recordId = recordStore.upsertAndGetId(record);
            } catch (Exception e) {
                Log.e(TAG, "保存检测记录失败", e);
            }
        }
    }

    // ================================================================
    // 舌象拍照功能
    // ================================================================

    static void startTongueCapture(BloodPressureMelnovelActivity activity) {
        activity.startTongueCapture();
    }

    /**
     * Continues after the tongue-photo step (taken or skipped) of the report flow: with no
     * operation in progress it goes on to the AI advice.
     */
    void processNextOperation() {
        if (pendingOperation == null) {
            requestAiAdvice();
        }
    }

    private void startTongueCapture() {
        // A person must be chosen first, because the camera intent and photo lookup are keyed by
        // personId.
        if (personId == null) {
            Toast.makeText(this, "请先选择测试人", Toast.LENGTH_SHORT).show();
            return;
        }
        // Without camera permission this returns after requesting it; the permission callback
        // calls this method again once granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        cameraStartTime = System.currentTimeMillis();
        Intent intent = HexUtil.createCameraIntent(this, personId);
        cameraLauncher.launch(intent);
    }

    /**
     * Switches the current person and clears photoPath so the previous person's photo is not
     * attached; an already saved record is re-pointed to the new person through findById and
     * replaceRecord before the photo dialog is shown again.
     */
    public static void selectPerson(BloodPressureMelnovelActivity activity, TestPerson person) {
        activity.selectPerson(person);
    }

    private void selectPerson(TestPerson person) {
        personId = person.getId();
        personName = person.getName();
        personGender = person.getGender();
        personAge = person.getAge();
        personHeight = person.getHeight();
        personWeight = person.getWeight();
        photoPath = null;

        // 如果已经创建了记录，更新关联的测试人 ID
        if (recordId != null) {
            HealthTestRecord record = recordStore.findById(recordId);
            if (record != null) {
                record.setPersonId(personId);
                recordStore.replaceRecord(record);
            }
        }

        // needPhoto is true when the person has no tongue photo yet, choosing the first-time
        // instructions over the retake notice.
        boolean needPhoto = !HexUtil.hasTonguePhoto(this, personId);
        String msg = needPhoto
                ? "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。"
                : "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。";

        AppUtils.showTonguePhotoDialog(
                BloodPressureMelnovelActivity.this,
                msg,
                this::startTongueCapture,
                this::startMeasurement);
    }


    // ===== AI 问诊建议（静态工具方法）=====

    private static String extractAiText(String responseBody) {
        // Returns plain text from two response shapes: an envelope with code and message, where a
        // code other than 200 yields an empty string and a string data field is returned; or an
        // output array, where the first output_text item inside a message entry is returned. Any
        // other shape, and any parse error, returns the raw body.
        try {
            JSONObject jsonObj = new JSONObject(responseBody);

            // 处理智能体返回格式: {"code": 200, "data": "...", "message": "ok"}
            if (jsonObj.has("code") && jsonObj.has("message")) {
                int code = jsonObj.getInt("code");
                if (code != 200) {
                    return "";
                }
                // With code 200 but data missing or not a string, parsing falls through to the
                // output-array format.
                if (jsonObj.has("data") && !jsonObj.isNull("data")) {
                    Object dataObj = jsonObj.get("data");
                    if (dataObj instanceof String) {
                        return (String) dataObj;
                    }
                }
            }
            if (jsonObj.has("output")) {
                JSONArray outputArr = jsonObj.getJSONArray("output");
                for (int i = 0; i < outputArr.length(); i++) {
                    JSONObject item = outputArr.getJSONObject(i);
                    String type = item.optString("type", "");
                    if ("message".equals(type) && item.has("content")) {
                        JSONArray contentArr = item.getJSONArray("content");
                        for (int j = 0; j < contentArr.length(); j++) {
                            JSONObject contentItem = contentArr.getJSONObject(j);
                            if ("output_text".equals(contentItem.optString("type", ""))) {
                                return contentItem.optString("text", "");
                            }
                        }
                    }
                }
            }

            return responseBody;
        } catch (Exception e) {
            Log.e(TAG, "解析舌象识别响应失败: " + e.getMessage());
            return responseBody;
        }
    }

    /**
     * 将检测结果 Map 按优先级关键词匹配，返回第一个命中的 value。
     * 先精确匹配，再模糊匹配。
     */
    private static Object findValueByKeys(HashMap<String, Object> result, String... keys) {
        // 第一轮：精确匹配
        for (String key : keys) {
            for (String k : result.keySet()) {
                if (k.equalsIgnoreCase(key)) {
                    return result.get(k);
                }
            }
        }
        // 第二轮：模糊匹配
        for (String key : keys) {
            for (String k : result.keySet()) {
                if (k.toLowerCase().contains(key.toLowerCase())) {
                    return result.get(k);
                }
            }
        }
        return null;
    }


    /**
     * 调用多模态 AI 识别舌象照片，返回客观舌象描述作为血压问诊的辅助上下文。
     */
    public String recognizeTongueImage(File imageFile) {
        // Blocks on execute(), so it has to run off the main thread; requestAiAdvice calls it from
        // its background thread.
        try {
            String serverUrl = RemoteAiConfig.getSpring2BaseUrl() + "/api/image/recognize";
            String model = RemoteAiConfig.getImageModel();
            String prompt = "请用一两句话简要描述这张舌象照片中舌体的颜色、形态，以及舌苔的颜色、厚薄、润燥和是否有异常。只输出客观描述，不做诊断。限制50字以内。";

            // The media type comes from the file extension: .png and .webp map to their types,
            // anything else is sent as jpeg.
            String mimeType = "jpeg";
            String fileName = imageFile.getName().toLowerCase();
            if (fileName.endsWith(".png")) {
                mimeType = "png";
            } else if (fileName.endsWith(".webp")) {
                mimeType = "webp";
            }

            RequestBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", imageFile.getName(),
                            RequestBody.create(MediaType.parse("image/" + mimeType), imageFile))
                    .addFormDataPart("prompt", prompt)
                    .addFormDataPart("apiKey", AI_BP_API_KEY)
                    .addFormDataPart("model", model)
                    .build();

            Request request = new Request.Builder()
                    .url(serverUrl)
                    .header("X-Device-Token", App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            String responseBody = response.body() != null ? response.body().string() : "";

            Log.d(TAG, "舌象识别响应码: " + response.code());
            Log.d(TAG, "舌象识别响应: " + responseBody);

            // Any non-2xx status, empty body or exception ends in an empty string, which
            // buildAdvicePrompt treats as no tongue information.
            if (response.isSuccessful() && !responseBody.isEmpty()) {
                return extractAiText(responseBody);
            }
        } catch (Exception e) {
            Log.e(TAG, "舌象照片分析失败: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * 根据血压检测结果和测试人信息构建 AI 问诊提示词（可包含舌象信息）
     */
    public String buildAdvicePrompt(String tongueDescription) {
        // Builds person details, then every resultMap row, then the optional tongue text and the
        // closing instruction; missing or non-positive details are skipped.
        StringBuilder sb = new StringBuilder();
        sb.append("测试人信息：");
        if (personGender != null && !personGender.isEmpty()) {
            sb.append(personGender).append("，");
        }
        if (personAge > 0) {
            sb.append(personAge).append("岁，");
        }
        if (personHeight > 0) {
            // Whole numbers are printed without decimals: a height of 170.0 becomes 170cm, while
            // 170.5 stays 170.5cm.
            if (personHeight == Math.floor(personHeight)) {
                sb.append((int) personHeight).append("cm，");
            } else {
                sb.append(personHeight).append("cm，");
            }
        }
        if (personWeight > 0) {
            if (personWeight == Math.floor(personWeight)) {
                sb.append((int) personWeight).append("kg，");
            } else {
                sb.append(personWeight).append("kg，");
            }
        }
        sb.append("。");

        sb.append("血压检测结果：");
        for (String key : resultMap.keySet()) {
            sb.append(key).append("：").append(resultMap.get(key)).append("，");
        }

        if (tongueDescription != null && !tongueDescription.isEmpty()) {
            // The tongue description is cut to 200 characters plus an ellipsis to keep the prompt
            // bounded.
            if (tongueDescription.length() > 200) {
                tongueDescription = tongueDescription.substring(0, 200) + "...";
            }
            sb.append("。舌象信息：").append(tongueDescription);
        }

        sb.append("。你是一个心血管内科医生，请根据我的身体指标、血压检测结果");
        // The tongue wording is added to the instruction only when a description exists, so a
        // prompt without one never mentions tongue data.
        if (tongueDescription != null && !tongueDescription.isEmpty()) {
            sb.append("和舌象信息");
        }
        sb.append("，分析是否健康及如何改善。");
        if (tongueDescription != null && !tongueDescription.isEmpty()) {
            sb.append("注意：总体评估中必须结合舌象信息（舌质、舌苔颜色与厚薄等）与检测结果进行综合判断，明确提及舌象表现。");
        }
        return sb.toString();
    }

    void requestAiAdvice() {
        // The key joins the test type, personId and a TreeMap copy of resultMap, so the rows are
        // in sorted key order and the same result always yields the same key whatever order they
        // were inserted in.
        final String adviceKey = "blood_pressure:" + (personId == null ? "" : personId) + ":" + new TreeMap<>(resultMap).toString();
        App app = App.getInstance();

        app.setCurrentAiAdviceKey(adviceKey);
        // The key and loading flag are set on App before AiDiagnosisActivity starts, so that
        // screen finds the report JSON and pending state when it opens.
        app.setAiAdviceLoadingForKey(adviceKey, true);
        String reportJson = HealthScoreCalculator.toJson2(
                HealthScoreCalculator.buildReportFromMap("blood_pressure", null, resultMap));
        app.setCurrentAiAdviceReportJson(reportJson);
        // Writes the report JSON into the record saved by showBloodPressureResult.
        recordStore.updateRecordValue(recordId, reportJson);

        startActivity(new Intent(this, AiDiagnosisActivity.class));

        // Person fields and photoPath are copied before the thread starts, so later changes on the
        // UI thread such as selectPerson do not affect this request.
        String photoPathForThread = photoPath;
        String personNameForThread = personName;
        String genderForThread = personGender;
        int ageForThread = personAge;
        double heightForThread = personHeight;
        double weightForThread = personWeight;

        // Tongue recognition, prompt building, the request and saving the advice run in
        // AiAdviceTask2's blood-pressure pipeline (kind 0).
        new Thread(new AiAdviceTask2(this, adviceKey, photoPathForThread, personNameForThread, genderForThread,
                ageForThread, heightForThread, weightForThread, 0)).start();
    }

}
