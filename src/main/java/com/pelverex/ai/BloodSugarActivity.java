/*
 * Runs the blood glucose test screen. A reading map is passed to showResults, which classifies the
 * glucose value against fasting or non-fasting limits, draws label and value rows into
 * resultContainer, and saves a health record whose id is kept in recordId. Person fields come from
 * the launching intent or from bindPerson, and are reused for the saved record and the AI prompt.
 * startAnalysis builds a score report, opens AiDiagnosisActivity and starts a background task.
 * recognizeTongue and buildPrompt are blocking helpers that read the activity's person and
 * result fields.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.melnovel.melnovel.platforms.ky.PlatformKy;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.HealthScoreCalculator;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.TestPersonStore;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.RemoteAiConfig;
import com.pelverex.ai.util.AppUtils;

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

public class BloodSugarActivity extends BaseActivity {

    public static final String TAG = "BloodSugarActivity";
    /**
     * Static final, so the advice URL is read once from RemoteAiConfig when the class loads; later
     * config changes are not picked up.
     */
    public static final String serverKey = RemoteAiConfig.getAdviceUrl();

    public UrineAnalyzerManager deviceManager;
    /**
     * Display-ready label-to-text pairs from the latest reading. Insertion order is kept, so the
     * saved JSON and the prompt list rows in screen order. It is cleared and refilled on each
     * non-empty reading.
     */
    public final LinkedHashMap<String, String> resultMap = new LinkedHashMap<>();
    /**
     * Chooses the upper normal limit (6.1 or 7.7 mmol/L) and the condition label in showResults,
     * startAnalysis and updateTabs; defaults to fasting.
     */
    public boolean fastingState = true;
    /**
     * Raw map of the last non-empty reading, kept even where no row could be built from it.
     */
    public HashMap<String, ?> lastResult = null;

    // 测试人信息
    public String personId = null;
    public String personName = null, personGender = null;
    public int personAge = 0;
    public double personHeight = 0, personWeight = 0;
    /**
     * Id returned by insertRecord for the newest saved reading; it stays null until a reading is
     * saved. bindPerson and startAnalysis use it to update that record.
     */
    public String recordId = null;
    public HealthRecordStore recordStore;
    public TestPersonStore settingsStore;
    public OkHttpClient httpClient;

    // 拍照
    public ActivityResultLauncher<String> permissionLauncher;
    public ActivityResultLauncher<Intent> cameraLauncher;
    public String tongueImagePath = null;
    /**
     * Stamped just before the camera intent is launched.
     */
    public long lastCaptureTime = 0;

    public TextView deviceStatusView;
    public TextView headerView;
    public TextView detectStatusView;
    public LinearLayout resultContainer;
    public TextView placeholderView;
    public ImageButton captureButton;
    public TextView adviceButton;
    public TextView fastingTab;
    public TextView nonFastingTab;

    /**
     * Needs a selected person; without one it only shows a toast. With the camera permission it
     * stamps lastCaptureTime and launches the capture intent built for this person. Without it, it
     * only requests the permission, and this call does not open the camera after the grant.
     */
    public static void launchCamera(BloodSugarActivity a) {
        if (a.personId == null) {
            Toast.makeText(a, "请先选择测试人", Toast.LENGTH_SHORT).show();
            return;
        }
        if (a.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            a.lastCaptureTime = System.currentTimeMillis();
            Intent intent = HexUtil.createCameraIntent(a, a.personId);
            a.cameraLauncher.launch(intent);
        } else {
            a.permissionLauncher.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Copies every field of the chosen person over the current ones, then asks about the tongue
     * photo. The dialog text depends on whether a photo already exists for this person.
     */
    public static void bindPerson(BloodSugarActivity a, TestPerson p) {
        a.personId = p.getId();
        a.personName = p.getName();
        a.personGender = p.getGender();
        a.personAge = p.getAge();
        a.personHeight = p.getHeight();
        a.personWeight = p.getWeight();
        // Cleared so a photo taken for the previous person is not attached to this person's next
        // record.
        a.tongueImagePath = null;
        // Once a reading has been saved, that record is moved to the new person. Before any
        // reading, only the fields change.
        if (a.recordId != null) {
            HealthTestRecord r = a.recordStore.getRecordById(a.recordId);
            if (r != null) {
                r.setPersonId(a.personId);
                a.recordStore.updateRecord(r);
            }
        }
        // An existing photo asks the user to retake it for this test; otherwise the user gets
        // shooting advice.
        String title = HexUtil.hasTongueImage(a, a.personId) ? "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。" : "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。";
        AppUtils.showTonguePhotoDialog(a, title,
                new BloodSugarTask(a, 4),
                new BloodSugarTask(a, 2));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blood_sugar);
        AppUtils.applyWindowInsets(this);
        App.getInstance().setCurrentActivity(this);

        // Missing extras leave null or 0; buildPrompt treats zero age, height or weight as unknown
        // and leaves them out.
        personId = getIntent().getStringExtra("selectedPersonId");
        personName = getIntent().getStringExtra("selectedPersonName");
        personGender = getIntent().getStringExtra("selectedPersonGender");
        personAge = getIntent().getIntExtra("selectedPersonAge", 0);
        personHeight = getIntent().getDoubleExtra("selectedPersonHeight", 0);
        personWeight = getIntent().getDoubleExtra("selectedPersonWeight", 0);
        recordStore = new HealthRecordStore(this);
        settingsStore = new TestPersonStore(this);
        // Long timeouts because this client makes the synchronous image upload in
        // recognizeTongue.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        deviceStatusView = findViewById(R.id.deviceStatusView);
        headerView = findViewById(R.id.headerView);
        detectStatusView = findViewById(R.id.detectStatusView);
        resultContainer = findViewById(R.id.resultContainer);
        placeholderView = findViewById(R.id.placeholderView);
        captureButton = findViewById(R.id.cameraButton);
        adviceButton = findViewById(R.id.getAdviceButton);

        CardView resultCard = findViewById(R.id.resultCard);
        fastingTab = findViewById(R.id.fastingTab);
        nonFastingTab = findViewById(R.id.nonFastingTab);

        // Result launchers must be registered during onCreate, before the activity reaches
        // STARTED, or the Activity Result API throws.
        permissionLauncher = registerForActivityResult(new androidx.fragment.app.HealthResultContract(2),
                new BloodSugarResultCallback(this, 0));
        cameraLauncher = registerForActivityResult(new androidx.fragment.app.HealthResultContract(3),
                new BloodSugarResultCallback(this, 2));

        // 初始化设备管理器
        deviceManager = App.getInstance().getUrineAnalyzerManager();
        // The manager is shared through App so other screens get the same instance; one is created
        // and stored only if none exists yet.
        if (deviceManager == null) {
            deviceManager = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(deviceManager);
        }

        // 拍照按钮: 试纸拍照检测 (KangYun)
        captureButton.setOnClickListener(v -> PlatformKy.single().scanTest());

        // AI 智能建议按钮
        adviceButton.setOnClickListener(new BloodSugarClickListener(this, 3));

        // 空腹/非空腹标签切换
        fastingTab.setOnClickListener(new BloodSugarClickListener(this, 0));
        nonFastingTab.setOnClickListener(new BloodSugarClickListener(this, 1));

        // 初始状态
        placeholderView.setVisibility(View.GONE);
        // The hint lives inside resultContainer, so the first call to showResults removes it along
        // with any old rows.
        resultContainer.removeAllViews();
        TextView hint = new TextView(this);
        hint.setText("请滴入血液自动开始检测");
        hint.setTextColor(getColor(R.color.text_hint));
        hint.setTextSize(16);
        hint.setGravity(android.view.Gravity.CENTER);
        hint.setPadding(32, 32, 32, 32);
        resultContainer.addView(hint);

        detectStatusView.setText("检测状态: 等待滴入血液...");

    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // onPause and onDestroy both clear the current activity and onResume sets it again, so App
        // points here only while this screen is in the foreground.
        App.getInstance().clearCurrentActivity();
    }

    @Override
    public final void onPause() {
        super.onPause();
        App.getInstance().clearCurrentActivity();
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);

        // 更新设备连接状态
        if (deviceStatusView != null && deviceManager != null && deviceManager.isConnected()) {
            BleDevice bleDevice = deviceManager.device;
            String deviceName = "Y911";
            if (bleDevice != null) {
                deviceName = "Unknown";
                try {
                    deviceName = bleDevice.getModel();
                } catch (Exception ignored) {
                }
            }
            deviceStatusView.setText("设备状态: 已连接 (" + deviceName + ")");
            deviceStatusView.setBackgroundColor(Color.parseColor("#2E7D32"));
        } else if (deviceStatusView != null) {
            deviceStatusView.setText("设备状态: 未连接");
            deviceStatusView.setBackgroundColor(Color.parseColor("#D32F2F"));
        }
    }

    // === 标签切换 ===

    public final void updateTabs() {
        if (fastingState) {
            fastingTab.setBackgroundResource(R.drawable.bg_tab_active);
            fastingTab.setTextColor(getColor(R.color.white));
            nonFastingTab.setBackgroundResource(R.drawable.bg_tab_inactive);
            nonFastingTab.setTextColor(getColor(R.color.text_primary));
        } else {
            fastingTab.setBackgroundResource(R.drawable.bg_tab_inactive);
            fastingTab.setTextColor(getColor(R.color.text_primary));
            nonFastingTab.setBackgroundResource(R.drawable.bg_tab_active);
            nonFastingTab.setTextColor(getColor(R.color.white));
        }
    }

    // === 显示检测结果 ===

    public final void showResults(HashMap<String, ?> result) {
        // Null or empty input is ignored, so the previous display, lastResult and recordId stay as
        // they are.
        if (result == null || result.isEmpty()) return;

        lastResult = result;
        Log.d(TAG, "========== 血糖检测结果 ==========");
        for (String key : result.keySet()) {
            Log.d(TAG, "  [" + key + "] = " + result.get(key));
        }
        try {
            // Used only for pretty logging; a conversion failure is logged and the display still
            // proceeds.
            org.json.JSONObject json = new org.json.JSONObject(result);
            Log.d(TAG, "血糖检测结果 JSON: " + json.toString(2));
        } catch (Exception e) {
            Log.w(TAG, "JSON 格式化失败：" + e.getMessage());
        }

        // 整理用于显示的检测结果
        HashMap<String, String> displayResult = new LinkedHashMap<>();

        // 获取实际返回的血糖相关字段
        Object glucoseValue = result.get("value");
        // The first non-null key wins, checked in this order: value, glucose, bloodSugar, GLU.
        if (glucoseValue == null) glucoseValue = result.get("glucose");
        if (glucoseValue == null) glucoseValue = result.get("bloodSugar");
        if (glucoseValue == null) glucoseValue = result.get("GLU");

        if (glucoseValue != null) {
            try {
                // A non-numeric value throws here and is shown raw with the plain reference range.
                double glucose = Double.parseDouble(glucoseValue.toString());

                // 参考范围文本
                String glucoseText;
                String rangeStatus;

                // Readings outside 1.1 to 33.3 are shown as Lo or Hi and skip the fasting
                // thresholds. Example: 7.0 is high when fasting (above 6.1) but normal when not
                // fasting (at most 7.7). 3.9 and 6.1 themselves count as normal.
                if (glucose < 1.1) {
                    // Lo - 低于检测下限
                    glucoseText = "Lo (低于检测下限)";
                    rangeStatus = "偏低";
                } else if (glucose > 33.3) {
                    // Hi - 高于检测上限
                    glucoseText = "Hi (高于检测上限)";
                    rangeStatus = "偏高";
                } else {
                    glucoseText = String.format("%.1f mmol/L", glucose);

                    // 判断空腹/非空腹状态
                    double normalMax = fastingState ? 6.1 : 7.7;
                    if (glucose < 3.9) {
                        rangeStatus = "偏低";
                    } else if (glucose > normalMax) {
                        rangeStatus = "偏高";
                    } else {
                        rangeStatus = "正常";
                    }
                }

                displayResult.put("血糖(GLU)", glucoseText);

                // 参考范围（带状态）
                if (fastingState) {
                    displayResult.put("参考范围", "空腹：3.9-6.1 mmol/L。当前状态：" + rangeStatus);
                } else {
                    displayResult.put("参考范围", "非空腹：3.9-7.7 mmol/L。当前状态：" + rangeStatus);
                }
            } catch (NumberFormatException e) {
                // 解析失败，显示原始值
                displayResult.put("血糖(GLU)", glucoseValue.toString());
                if (fastingState) {
                    displayResult.put("参考范围", "空腹：3.9-6.1 mmol/L");
                } else {
                    displayResult.put("参考范围", "非空腹：3.9-7.7 mmol/L");
                }
            }
        } else {
            // 没有找到血糖值，显示所有返回的有效字段
            for (String key : result.keySet()) {
                Object value = result.get(key);
                if (value != null && !key.equals("raw_data") && !key.equals("reflectance")
                        && !key.equals("temp") && !key.equals("code")
                        && !key.equals("strip") && !key.equals("checkCode")) {
                    displayResult.put(key, value.toString());
                }
            }
        }

        // 温度显示（如果有）
        Object tempValue = result.get("temp");
        if (tempValue != null) {
            try {
                // Temperature is treated as integer tenths of a degree: "365" becomes 36.5 °C. A
                // decimal string such as "36.5" fails Integer.parseInt and is shown as is.
                double temp = Integer.parseInt(tempValue.toString()) / 10.0;
                displayResult.put("温度", String.format("%.1f °C", temp));
            } catch (NumberFormatException e) {
                displayResult.put("温度", tempValue.toString());
            }
        }

        // resultMap is replaced only after the whole display map is built, so a parse error above
        // never leaves it half filled.
        resultMap.clear();
        resultMap.putAll(displayResult);

        placeholderView.setVisibility(View.GONE);
        resultContainer.removeAllViews();

        for (String key : displayResult.keySet()) {
            String value = displayResult.get(key);

            // 确定颜色
            int valueColor = getColor(R.color.text_secondary);
            // Only the glucose row's key matches here; Lo text picks the low colour and Hi text
            // picks the high colour.
            if (key.contains("血糖") || key.contains("GLU")) {
                if (value.contains("Lo") || value.contains("低")) {
                    valueColor = getColor(R.color.status_low);
                } else if (value.contains("Hi") || value.contains("高")) {
                    valueColor = getColor(R.color.status_high);
                } else if (value.contains("正常")) {
                    valueColor = getColor(R.color.status_normal);
                }
            }

            // 分隔线
            View divider = new View(this);
            divider.setBackgroundColor(getColor(R.color.divider_color));
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            divParams.setMargins(0, 8, 0, 8);
            divider.setLayoutParams(divParams);
            resultContainer.addView(divider);

            // The range text is long, so it gets its own vertical block instead of sharing a line
            // with its label.
            if (key.contains("参考范围")) {
                // 参考范围单独一行显示
                LinearLayout rangeLayout = new LinearLayout(this);
                rangeLayout.setOrientation(LinearLayout.VERTICAL);
                rangeLayout.setPadding(0, 16, 0, 16);
                rangeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView rangeLabel = new TextView(this);
                rangeLabel.setText(key);
                rangeLabel.setTextColor(getColor(R.color.text_secondary));
                rangeLabel.setTextSize(16);
                rangeLabel.setGravity(android.view.Gravity.START);

                TextView rangeValue = new TextView(this);
                rangeValue.setText(value);
                rangeValue.setTextColor(valueColor);
                rangeValue.setTextSize(14);
                rangeValue.setGravity(android.view.Gravity.START);
                rangeValue.setPadding(0, 8, 0, 0);

                rangeLayout.addView(rangeLabel);
                rangeLayout.addView(rangeValue);
                resultContainer.addView(rangeLayout);
            } else {
                // 普通字段横向排列
                LinearLayout itemLayout = new LinearLayout(this);
                itemLayout.setOrientation(LinearLayout.HORIZONTAL);
                itemLayout.setPadding(0, 16, 0, 16);
                itemLayout.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView itemLabel = new TextView(this);
                itemLabel.setText(key);
                itemLabel.setTextColor(getColor(R.color.text_secondary));
                itemLabel.setTextSize(16);
                // Zero width with weight 1 lets the label take the spare space, which pushes the
                // value to the right edge.
                LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
                itemLabel.setLayoutParams(labelParams);
                itemLabel.setGravity(android.view.Gravity.START);

                TextView itemValue = new TextView(this);
                itemValue.setText(value);
                itemValue.setTextColor(valueColor);
                itemValue.setTextSize(16);
                LinearLayout.LayoutParams valParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                itemValue.setLayoutParams(valParams);
                itemValue.setGravity(android.view.Gravity.END);

                itemLayout.addView(itemLabel);
                itemLayout.addView(itemValue);
                resultContainer.addView(itemLayout);
            }
        }

        // The advice button appears only once a reading has been displayed.
        adviceButton.setVisibility(View.VISIBLE);
        detectStatusView.setText("检测状态: 检测完成");

        // 保存检测记录
        if (!resultMap.isEmpty()) {
            try {
                HealthTestRecord rec = new HealthTestRecord();
                rec.setId(UUID.randomUUID().toString());
                rec.setPersonId(personId);
                rec.setTestType("blood_sugar");
                rec.setTestTypeName("血糖");
                rec.setTestTime(System.currentTimeMillis());
                rec.setResultsJson(new Gson().toJson(resultMap));
                rec.setRemark(fastingState ? "空腹" : "非空腹");
                // A tongue photo path is stored only when one was taken for the current person.
                if (tongueImagePath != null && !tongueImagePath.isEmpty()) {
                    rec.setFacePhotoPath(tongueImagePath);
                }
                recordId = recordStore.insertRecord(rec);
            } catch (Exception e) {
                // A save failure is only logged; the results stay on screen and recordId keeps its
                // old value.
                Log.e(TAG, "保存检测记录失败", e);
            }
        }
    }

    // === AI 分析 ===

    public final void startAnalysis() {
        // The key ties the advice to this person and result. TreeMap sorts the labels, so the same
        // rows always give the same key, for example "blood_sugar:p1:{参考范围=…, 血糖(GLU)=5.0
        // mmol/L}". A missing person gives an empty middle part.
        String key = "blood_sugar:" + (personId != null ? personId : "") + ":" + new TreeMap<>(resultMap).toString();
        App app = App.getInstance();
        app.setCurrentAiAdviceKey(key);
        // Loading is flagged before the diagnosis screen opens, so that screen can see a request
        // is pending for this key.
        app.setAiAdviceLoadingForKey(key, true);

        String fasting = fastingState ? "空腹" : "非空腹";
        // The report is stored in App for the diagnosis screen and written to the record
        // identified by recordId.
        String reportJson = HealthScoreCalculator.toJson2(
                HealthScoreCalculator.buildReportFromMap("blood_sugar", fasting, resultMap));
        app.setCurrentAiAdviceReportJson(reportJson);
        recordStore.updateAiReportJson(recordId, reportJson);

        Intent intent = new Intent(this, AiDiagnosisActivity.class);
        startActivity(intent);

        // The person fields are passed as values now, so a later bindPerson does not change what
        // this task receives.
        new Thread(new AiAdviceTask2(this, key,
                tongueImagePath, personName, personGender, personAge, personHeight, personWeight,1)).start();
    }

    // 上传舌象照片并返回识别出的舌象描述，失败时返回空字符串
    public final String recognizeTongue(File file) {
        // This is a blocking network call and must run off the main thread, or Android throws
        // NetworkOnMainThreadException.
        try {
            String url = RemoteAiConfig.getSpring2BaseUrl().concat("/api/image/recognize");
            String model = RemoteAiConfig.getImageModel();
            String imageType = "jpeg";
            // The media type comes from the file extension; anything other than .png or .webp,
            // including .jpg, is sent as image/jpeg.
            String fileName = file.getName().toLowerCase();
            if (fileName.endsWith(".png")) {
                imageType = "png";
            } else if (fileName.endsWith(".webp")) {
                imageType = "webp";
            }
            // Multipart form with the image file, a fixed description prompt, the API key field
            // and the configured model name.
            MultipartBody body = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", file.getName(),
                            RequestBody.create(MediaType.parse("image/".concat(imageType)), file))
                    .addFormDataPart("prompt",
                            "请用一两句话简要描述这张舌象照片中舌体的颜色、形态，以及舌苔的颜色、厚薄、润燥和是否有异常。只输出客观描述，不做诊断。限制50字以内。")
                    .addFormDataPart("apiKey", "YOUR_API_KEY")
                    .addFormDataPart("model", model)
                    .build();
            Request request = new Request.Builder()
                    .url(url)
                    .header("X-Device-Token",
                            App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(body)
                    .build();
            Response response = httpClient.newCall(request).execute();
            String responseBody = response.body() != null ? response.body().string() : "";
            Log.d(TAG, "舌象识别响应码: " + response.code());
            Log.d(TAG, "舌象识别响应: " + responseBody);
            // A non-2xx code or an empty body returns the empty string below, as does any
            // exception, including timeouts.
            if (response.isSuccessful() && !responseBody.isEmpty()) {
                return parseRecognizeResponse(responseBody);
            }
        } catch (Exception e) {
            Log.e(TAG, "舌象照片分析失败: " + e.getMessage(), e);
        }
        return "";
    }

    /**
     * Builds a Chinese prompt from the person fields, the displayed rows and an optional tongue
     * description. Empty gender and zero age, height or weight are skipped. Whole numbers drop
     * their decimals: 170.0 gives "170cm，" and 170.5 gives "170.5cm，". The closing instructions
     * mention the tongue only when a description is present.
     */
    public final String buildPrompt(String tongueDescription) {
        StringBuilder prompt = new StringBuilder("测试人信息：");
        if (personGender != null && !personGender.isEmpty()) {
            prompt.append(personGender);
            prompt.append("，");
        }
        if (personAge > 0) {
            prompt.append(personAge);
            prompt.append("岁，");
        }
        if (personHeight > 0) {
            // 整数时不显示小数部分
            if (personHeight == Math.floor(personHeight)) {
                prompt.append((int) personHeight);
            } else {
                prompt.append(personHeight);
            }
            prompt.append("cm，");
        }
        if (personWeight > 0) {
            if (personWeight == Math.floor(personWeight)) {
                prompt.append((int) personWeight);
            } else {
                prompt.append(personWeight);
            }
            prompt.append("kg，");
        }
        prompt.append("。血糖检测结果：");
        // Rows are appended in display order, each as label, colon and value.
        for (String key : resultMap.keySet()) {
            prompt.append(key);
            prompt.append("：");
            prompt.append(resultMap.get(key));
            prompt.append("，");
        }
        if (tongueDescription != null && !tongueDescription.isEmpty()) {
            // Long descriptions are cut: a 250-character text keeps its first 200 characters
            // followed by "...".
            String tongue = tongueDescription.length() > 200
                    ? tongueDescription.substring(0, 200) + "..."
                    : tongueDescription;
            prompt.append("。舌象信息：");
            prompt.append(tongue);
        }
        prompt.append("。你是一个内分泌科医生，请根据我的身体指标、血糖检测结果");
        if (tongueDescription != null && !tongueDescription.isEmpty()) {
            prompt.append("和舌象信息");
        }
        prompt.append("，分析是否健康及如何改善，限制字数1000，返回结果不要*星号和#号字符。");
        if (tongueDescription != null && !tongueDescription.isEmpty()) {
            prompt.append("注意：总体评估中必须结合舌象信息（舌质、舌苔颜色与厚薄等）与检测结果进行综合判断，明确提及舌象表现。");
        }
        return prompt.toString();
    }

    // 支持 {code, message, data} 和 {output: [{type: message, content: [...]}]} 两种响应格式
    public static String parseRecognizeResponse(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // In the code/message envelope, any code other than 200 yields an empty string. A
            // string data field is returned directly; data of another type falls through to the
            // output check below.
            if (json.has("code") && json.has("message")) {
                if (json.getInt("code") != 200) {
                    return "";
                }
                if (json.has("data") && !json.isNull("data")) {
                    Object data = json.get("data");
                    if (data instanceof String) {
                        return (String) data;
                    }
                }
            }
            // Returns the text of the first output_text part inside the first message item that
            // has one.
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
            // If neither format matches, or parsing fails, the raw body is returned, so the caller
            // uses the whole response as the description.
            return response;
        } catch (Exception e) {
            Log.w(TAG, "解析舌象识别响应失败: " + e.getMessage());
            return response;
        }
    }

}
