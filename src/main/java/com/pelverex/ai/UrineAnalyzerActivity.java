/*
 * Drives a BLE urine analyzer from one screen, then hands the results to an AI advice flow.
 * onCreate reads the test person from intent extras and builds the stores and HTTP client. It
 * reuses the UrineAnalyzerManager kept on App, or creates one and stores it there. The start
 * button leads to startUrineCheck, which sends the first command of the matching device check. The
 * parsed reading arrives in handleUrineResult, which fills resultMap, draws one row per item and
 * saves a record whose id lands in recordId. requestAiAdvice then reads resultMap and recordId, so
 * it needs a prior result. recognizeImage, parseRecognizeResponse and buildAiPrompt turn a tongue
 * photo and the readings into request text.
 */
package com.pelverex.ai;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.melnovel.melnovel.core.models.Check;
import com.melnovel.melnovel.core.models.Cmd;
import com.melnovel.melnovel.core.tools.Products;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.model.TestPerson;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HealthRecordStore;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.TestPersonStore;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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

/**
 * 尿液分析仪检测界面
 */
public class UrineAnalyzerActivity extends androidx.appcompat.app.BaseActivity {

    /**
     * Log tag shared by every log call in this class.
     */
    static final String TAG = "UrineAnalyzerActivity";

    /**
     * A static final initializer runs once when the class is first loaded, so later changes
     * returned by RemoteAiConfig are not reflected in this field.
     */
    public static final String baseUrl = RemoteAiConfig.getAdviceUrl();

    // 设备管理器
    public UrineAnalyzerManager urineAnalyzerManager;
    
    // UI 组件
    public TextView deviceStatusText;
    public TextView infoText;
    /**
     * Shows "正在检测..." while a check runs and "检测完成" after resetCheckUi.
     */
    public TextView checkStatusText;
    /**
     * Shown and set to 0 when a check starts, and hidden again by resetCheckUi.
     */
    public ProgressBar progressBar;
    /**
     * Cleared and refilled with a divider and a name/value row per item each time a result is
     * handled.
     */
    public LinearLayout resultContainer;
    /**
     * Hidden as soon as the first result is drawn and never shown again in this class.
     */
    public TextView emptyHint;

    public ImageButton backButton;
    public TextView startButton;
    public TextView reportButton;
    /**
     * Kept in a field so dismissSelfCheckDialog can close it when the activity is destroyed.
     */
    public androidx.appcompat.app.AlertDialog selfCheckDialog;

    
    public HealthRecordStore healthRecordStore;
    /**
     * Holds a TestPersonStore despite its name; it is created in onCreate but not read elsewhere
     * in this class.
     */
    public TestPersonStore sessionManager;

    /**
     * Built in onCreate with long timeouts for photo uploads. recognizeImage calls execute(),
     * which blocks the calling thread, so that method must not run on the main thread.
     */
    public OkHttpClient httpClient;

    // 状态
    public boolean checking = false;
    /**
     * Insertion-ordered map from display names such as "name(KEY)" to result text. It is replaced
     * as a whole on each result and feeds the prompt, the saved record JSON and the advice key.
     */
    public final LinkedHashMap<String, String> resultMap = new LinkedHashMap<>();
    
    // 拍照 launcher
    public ActivityResultLauncher<Intent> captureLauncher;
    // 权限请求 launcher
    public ActivityResultLauncher<String> permissionLauncher;

    // 用户信息
    public String selectedPersonId = null;
    /**
     * Copied from the intent in onCreate and overwritten by onPersonSelected.
     */
    public String selectedPersonName = null;
    public String selectedPersonGender = null;
    /**
     * Zero means unknown; buildAiPrompt leaves out any age, height or weight that is not positive.
     */
    public int selectedPersonAge = 0;
    public double selectedPersonHeight = 0;
    public double selectedPersonWeight = 0;
    
    // 当前记录ID
    public String recordId = null;

    // 照片路径
    public String imagePath = null;

    // 拍照开始时间
    public long captureStartTime = 0;
    // 进行中的操作；为 null 时 processNextOperation 继续下一步
    public String pendingOperation = null;

    /**
     * The order matters. Views are found before listeners are attached to them, and the result
     * launchers are registered while the activity is still being created, as AndroidX requires.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urine_analyzer);
        AppUtils.applyWindowInsets(this); // 应用全局边距
        // Registers this screen with App; onPause clears it and onResume sets it again.
        App.getInstance().setCurrentActivity(this);

        // 获取传递的参数
        selectedPersonId = getIntent().getStringExtra("selectedPersonId");
        selectedPersonName = getIntent().getStringExtra("selectedPersonName");
        selectedPersonGender = getIntent().getStringExtra("selectedPersonGender");
        // A missing numeric extra defaults to 0, which later code treats as "not provided".
        selectedPersonAge = getIntent().getIntExtra("selectedPersonAge", 0);
        selectedPersonHeight = getIntent().getDoubleExtra("selectedPersonHeight", 0);
        selectedPersonWeight = getIntent().getDoubleExtra("selectedPersonWeight", 0);

        healthRecordStore = new HealthRecordStore(this);
        sessionManager = new TestPersonStore(this);
        // The connect timeout is 60 s; read and write get 120 s to cover a slow multipart image
        // upload and a slow recognition reply.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        initView();
        initLaunchers();
        
        // 初始化管理器
        urineAnalyzerManager = App.getInstance().getUrineAnalyzerManager();
        // The manager lives on App, so a device connection outlives this activity and is shared by
        // the next instance.
        if (urineAnalyzerManager == null) {
            // 如果 App 中还没有，创建新的
            urineAnalyzerManager = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(urineAnalyzerManager);
        }
        setupListeners();

        // When the launching intent sets SHOW_SELF_CHECK_DIALOG, a UrineAnalyzerRunnable with code
        // 9 is queued on the UI thread after setup completes.
        if (getIntent().getBooleanExtra("SHOW_SELF_CHECK_DIALOG", false)) {
            runOnUiThread(new UrineAnalyzerRunnable(this, 9));
        }
    }

    /**
     * Refreshes the status banner on every resume because the connection may have changed while
     * the screen was hidden.
     */
    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        
        // 更新设备连接状态
        if (deviceStatusText != null) {
            if (urineAnalyzerManager != null && urineAnalyzerManager.isConnected()) {
                // 获取设备型号信息
                BleDevice device = urineAnalyzerManager.device;
                String modelInfo;
                if (device != null) {
                    // "Unknown" stays as the label when getModel throws, and the exception is
                    // swallowed.
                    modelInfo = "Unknown";
                    try {
                        modelInfo = device.getModel();
                    } catch (Exception e) {
                    }
                } else {
                    // A connected manager with no device object is labelled as a Y911.
                    modelInfo = "Y911";
                }
                deviceStatusText.setText("设备状态: 已连接 (" + modelInfo + ")");
                deviceStatusText.setBackgroundColor(Color.parseColor("#2E7D32")); // Dark Green
            } else {
                deviceStatusText.setText("设备状态: 未连接");
                deviceStatusText.setBackgroundColor(Color.parseColor("#D32F2F")); // Dark Red
            }
        }
    }

    /**
     * Binds the layout views to fields; this must run before setupListeners, which dereferences
     * backButton, startButton and reportButton.
     */
    private void initView() {
        // 顶部
        deviceStatusText = findViewById(R.id.urineDeviceStatusText);
        
        // 尿液页面 UI
        infoText = findViewById(R.id.infoText);
        checkStatusText = findViewById(R.id.checkStatusText);
        progressBar = findViewById(R.id.progressBar);
        resultContainer = findViewById(R.id.urineResultContainer);
        emptyHint = findViewById(R.id.urineEmptyHint);
        backButton = findViewById(R.id.backButton);
        startButton = findViewById(R.id.startButton);

        reportButton = findViewById(R.id.reportTextView);
        CardView dataCard = findViewById(R.id.dataCard);
    }

    private void initLaunchers() {
        // Both launchers use the same callback class, told apart by code 1 for the permission
        // result and code 2 for the capture result.
        permissionLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(2),
                new UrineAnalyzerCallback(this, 1));

        captureLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(3),
                new UrineAnalyzerCallback(this, 2));
    }

    private void setupListeners() {
        backButton.setOnClickListener(v -> finish());

        // Start clicks go through UrineClickListener with code 1 rather than calling
        // startUrineCheck directly.
        startButton.setOnClickListener(new UrineAnalyzerClickListener(this, 1));

        // The report button stays hidden until handleUrineResult makes it visible; its listener
        // asks for a person and offers the tongue photo before requestAiAdvice.
        reportButton.setOnClickListener(new UrineAnalyzerClickListener(this, 2));
    }

    /**
     * 切换测试人：更新当前测试人信息，并提示拍摄舌苔照片
     */
    public static void onPersonSelected(UrineAnalyzerActivity activity, TestPerson person) {
        // A static helper that takes the activity explicitly. It copies every person attribute, so
        // a field the TestPerson lacks overwrites the old value rather than keeping it.
        activity.selectedPersonId = person.getId();
        activity.selectedPersonName = person.getName();
        activity.selectedPersonGender = person.getGender();
        activity.selectedPersonAge = person.getAge();
        activity.selectedPersonHeight = person.getHeight();
        activity.selectedPersonWeight = person.getWeight();
        // Clears the photo so a previous person's picture is not attached to the next saved
        // record.
        activity.imagePath = null;
        String recordId = activity.recordId;
        // An already saved record is moved to the new person rather than a new record being
        // created.
        if (recordId != null) {
            HealthTestRecord record = activity.healthRecordStore.getRecordById(recordId);
            if (record != null) {
                record.setPersonId(activity.selectedPersonId);
                activity.healthRecordStore.updateRecord(record);
            }
        }
        // The text differs depending on whether HexUtil reports an existing tongue photo for this
        // person. UrineAnalyzerRunnable codes 0 and 6 are passed as the dialog's two actions.
        AppUtils.showTonguePhotoDialog(activity,
                !HexUtil.hasTonguePhoto(activity, activity.selectedPersonId)
                ? "请拍摄您的舌苔照片，以便AI问诊结合舌象（舌质、舌苔颜色与厚薄）进行更准确的健康分析。建议：自然光下、自然伸出舌头、舌面平展，避免刚进食有色食物或刚刷舌。"
                : "本次检测需重新拍摄舌苔照片，以确保AI问诊结合当前舌象进行准确分析。",
                new UrineAnalyzerRunnable(activity, 0), new UrineAnalyzerRunnable(activity, 6));
    }

    // 启动拍照
    public static void startCapture(UrineAnalyzerActivity activity) {
        // No person means no capture path, because the capture intent is built per person id.
        if (activity.selectedPersonId == null) {
            Toast.makeText(activity, "请先选择测试人", Toast.LENGTH_SHORT).show();
            return;
        }
        // 检查权限
        int cameraPermission = activity.checkSelfPermission(Manifest.permission.CAMERA);
        // Without camera permission it only launches the permission request and returns; the
        // answer goes to the callback registered with code 1.
        if (cameraPermission != PackageManager.PERMISSION_GRANTED) {
            activity.permissionLauncher.launch(Manifest.permission.CAMERA);
            return;
        }
        // 记录拍照开始时间
        activity.captureStartTime = System.currentTimeMillis();
        
        // 启动相机
        Intent intent = HexUtil.createCaptureIntent(activity, activity.selectedPersonId);
        activity.captureLauncher.launch(intent);
    }

    /**
     * 解析舌象识别响应，提取舌象描述文本
     */
    public static String parseRecognizeResponse(String payload) {
        // Tries three shapes in order. First it tries a {code, message, data} wrapper: code 200
        // with a string data returns data, and any other code returns "". Next it tries an
        // "output" array. Otherwise it returns the raw payload. Example:
        // {"code":200,"message":"ok","data":"苔薄白"} returns "苔薄白". A 200 wrapper whose data is an
        // object falls through to the next checks.
        try {
            org.json.JSONObject root = new org.json.JSONObject(payload);

            // 1. 微服务格式 { code, data, message }
            if (root.has("code") && root.has("message")) {
                int code = root.getInt("code");
                if (code != 200) {
                    Log.w(TAG, "舌象识别后端返回错误: " + root.optString("message", ""));
                    return "";
                }
                if (root.has("data") && !root.isNull("data")) {
                    Object data = root.get("data");
                    if (data instanceof String) {
                        return (String) data;
                    }
                }
            }

            // 2. output 格式：output[].type=message, content[].type=output_text, text
            if (root.has("output")) {
                // If "output" is not an array, getJSONArray throws and the catch returns the whole
                // payload.
                org.json.JSONArray output = root.getJSONArray("output");
                for (int i = 0; i < output.length(); i++) {
                    org.json.JSONObject item = output.getJSONObject(i);
                    if ("message".equals(item.optString("type", ""))) {
                        if (item.has("content")) {
                            org.json.JSONArray content = item.getJSONArray("content");
                            for (int j = 0; j < content.length(); j++) {
                                org.json.JSONObject c = content.getJSONObject(j);
                                if ("output_text".equals(c.optString("type", ""))) {
                                    // The first output_text item of the first matching message
                                    // wins; later items are ignored.
                                    return c.optString("text", "");
                                }
                            }
                        }
                    }
                }
            }

            // 3. 直接返回 payload
            return payload;
        } catch (Exception e) {
            // On any parse error, including a payload that is not JSON, the raw payload is
            // returned so the caller still receives some text.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("解析舌象识别响应失败: "), TAG);
            return payload;
        }
    }

    /**
     * 识别舌象照片内容，返回简要描述；失败时返回空字符串
     */
    public final String recognizeImage(File imageFile) {
        // Sends the photo as a multipart POST to the recognition endpoint and parses the reply. It
        // returns "" for a non-2xx status, an empty body, or any exception, so callers can treat
        // "" as "no description".
        try {
            String url = RemoteAiConfig.getSpring2BaseUrl().concat("/api/image/recognize");
            String model = RemoteAiConfig.getImageModel();
            // The MIME subtype comes from the lower-cased extension: "A.PNG" gives png, "a.webp"
            // gives webp, and ".jpg" or anything else stays jpeg.
            String mimeSubtype = "jpeg";
            String name = imageFile.getName().toLowerCase();
            if (name.endsWith(".png")) {
                mimeSubtype = "png";
            } else if (name.endsWith(".webp")) {
                mimeSubtype = "webp";
            }

            RequestBody fileBody = RequestBody.create(
                    MediaType.parse("image/" + mimeSubtype), imageFile);

            // Besides the file, the form carries a fixed prompt asking for an objective
            // description of 80 characters or fewer, a key field and the configured model name.
            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", imageFile.getName(), fileBody)
                    .addFormDataPart("prompt", "请用一两句话简要描述这张舌象照片中舌体的颜色、形态，舌苔的颜色、厚薄、润燥，以及舌面是否有裂纹、齿痕等异常。只输出客观描述，不做诊断。限制80字以内。")
                    .addFormDataPart("apiKey", "YOUR_API_KEY")
                    .addFormDataPart("model", model)
                    .build();

            // The header is sent as an empty string when App has no device token, rather than
            // being left out.
            Request request = new Request.Builder()
                    .url(url)
                    .header("X-Device-Token", App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            // The body can be read only once, so it is captured here and reused for logging and
            // parsing.
            String payload = response.body() != null ? response.body().string() : "";
            Log.d(TAG, "舌象识别响应码: " + response.code());
            Log.d(TAG, "舌象识别响应: " + payload);

            // A success status with an empty body also yields "".
            if (response.isSuccessful() && !payload.isEmpty()) {
                return parseRecognizeResponse(payload);
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("舌象照片分析失败: "), TAG, e);
        }
        return "";
    }


    /**
     * 根据测定数据构建 AI 建议请求文本，包含舌象描述
     */
    public final String buildAiPrompt(String niuFiles) {
        // Builds one prompt string from the person, the readings and the tongue text. Example:
        // gender 男, age 35, height 175.0, weight 68.5 gives "测试人信息：男，35岁，175cm，68.5kg，。". The
        // readings and then the instructions follow.
        StringBuilder sb = new StringBuilder();

        // 用户基本信息
        sb.append("测试人信息：");
        if (selectedPersonGender != null && !selectedPersonGender.isEmpty()) {
            sb.append(selectedPersonGender).append("，");
        }
        if (selectedPersonAge > 0) {
            sb.append(selectedPersonAge).append("岁，");
        }
        if (selectedPersonHeight > 0) {
            // Whole-number doubles print without a fraction: 175.0 becomes "175cm", while 175.5
            // stays "175.5cm".
            if (selectedPersonHeight == Math.floor(selectedPersonHeight))
                sb.append((int) selectedPersonHeight).append("cm，");
            else sb.append(selectedPersonHeight).append("cm，");
        }
        if (selectedPersonWeight > 0) {
            if (selectedPersonWeight == Math.floor(selectedPersonWeight))
                sb.append((int) selectedPersonWeight).append("kg，");
            else sb.append(selectedPersonWeight).append("kg，");
        }
        sb.append("。");

        // 测定结果
        boolean firstResult = true;
        // Iterates in resultMap's insertion order, which follows UrineTestResultParser.ANALYTE_KEYS.
        for (String key : resultMap.keySet()) {
            if (!firstResult) sb.append("，");
            // 取括号中的缩写作为项目名；若无括号则保留原名
            String zhKey;
            if (key == null) {
                zhKey = "";
            } else {
                zhKey = key;
                // Uses the first '(' and the first ')' and needs ')' to come after '('. For
                // example, "名称(PH)" becomes "PH", while "PH" or ")x(" is kept unchanged.
                int l = zhKey.indexOf('(');
                int rpar = zhKey.indexOf(')');
                if (l >= 0 && rpar > l) {
                    zhKey = zhKey.substring(l + 1, rpar);
                }
            }
            String value = resultMap.get(key);
            sb.append(zhKey).append("：").append(value);
            firstResult = false;
        }

        // 舌象信息
        if (niuFiles != null && !niuFiles.isEmpty()) {
            String tongueInfo = niuFiles;
            // The tongue text is capped at 200 characters plus "...", which keeps the prompt
            // bounded.
            if (tongueInfo.length() > 200) tongueInfo = tongueInfo.substring(0, 200) + "...";
            sb.append("。舌象信息：").append(tongueInfo);
        }

        // 提示词：明确要求结合舌象和检测结果一起分析（给出更具象的 Markdown 模板与要求）
            sb.append("。你是一个泌尿科医生，请根据我的身体指标、尿液检测结果");
            // The tongue clauses are added only when tongue text was given, so the instructions
            // never refer to data that is not in the prompt.
            if (niuFiles != null && !niuFiles.isEmpty()) {
                sb.append("和舌象信息");
            }
            sb.append("，分析是否健康并提供改善建议，限制字数1000。");
            sb.append("在最后不要显示（全文约XXX字）");
            sb.append("请使用Markdown格式输出，至少包含以下二级标题：## 总体评估、## 关键指标解读、## 改善建议，每个小节用-列表给出要点，并可使用**加粗**突出重点。");
            sb.append("注意：## 总体评估 中必须明确提及该测试人的身体基础信息（性别、年龄、身高、体重）");
            if (niuFiles != null && !niuFiles.isEmpty()) {
                sb.append("以及舌象表现（舌质、舌苔颜色与厚薄等）");
            }
            sb.append("，结合检测结果进行综合判断，给出整体健康结论。");

        return sb.toString();
    }

    /**
     * Restores the idle start button and hides the progress bar. It touches views, so it must run
     * on the UI thread.
     */
    public final void resetCheckUi() {
        checking = false;
        startButton.setText("开始检测");
        startButton.setBackgroundResource(R.drawable.primary_button_background);
        checkStatusText.setText("检测状态: 检测完成");
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Continues after the tongue-photo step (taken or skipped) of the report flow: with no
     * operation in progress it goes on to the AI advice.
     */
    public final void processNextOperation() {
        if (pendingOperation == null) {
            requestAiAdvice();
        }
    }

    /**
     * 设备检测开始：进入检测中状态，进度归零
     */
    public final void onDetectionStart() {
        checking = true;
        checkStatusText.setText("检测状态: 检测中...");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);
    }

    /**
     * 自检完成或页面暂停时：关闭自检弹窗，按当前连接刷新设备状态栏
     */
    public final void checkDeviceStatus() {
        dismissSelfCheckDialog();
        if (deviceStatusText != null) {
            if (urineAnalyzerManager != null && urineAnalyzerManager.isConnected()) {
                deviceStatusText.setText("设备状态: 已连接");
                deviceStatusText.setBackgroundColor(Color.parseColor("#2E7D32"));
            } else {
                deviceStatusText.setText("设备状态: 未连接");
                deviceStatusText.setBackgroundColor(Color.parseColor("#D32F2F"));
            }
        }
    }

    /**
     * Dismissing can throw if the window is already gone, so the error is logged. The field is
     * nulled either way, so a second call does nothing.
     */
    public final void dismissSelfCheckDialog() {
        if (selfCheckDialog != null && selfCheckDialog.isShowing()) {
            try {
                selfCheckDialog.dismiss();
                Log.d(TAG, "关闭自检弹窗");
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("关闭自检弹窗失败: "), TAG);
            }
        }
        selfCheckDialog = null;
    }

    /**
     * 处理检测结果：解析、展示并保存检测记录
     */
    public final void handleUrineResult(HashMap<String, ?> data) {
        // A null or empty result returns before resetCheckUi, so the checking flag and progress
        // bar stay as they were.
        if (data == null || data.isEmpty()) {
             return;
        }
        
        // Dumps every field with its runtime type for diagnosis; nothing below depends on this
        // logging.
        Log.d(TAG, "========== SDK 返回的完整数据结构 ==========");
        Log.d(TAG, "数据对象类型：".concat(data.getClass().getName()));
        Log.d(TAG, "数据大小：" + data.size() + " 个字段");
        Log.d(TAG, "所有字段列表:");
        for (String key : data.keySet()) {
            Object value = data.get(key);
            Log.d(TAG, "  [" + key + "] = " + value + " (类型："
                    + (value != null ? value.getClass().getName() : "null") + ")");
        }
        Log.d(TAG, "============================================");
        
        try {
            // A formatting failure is only logged; parsing continues with the original map.
            JSONObject jsonData = new JSONObject(data);
            Log.d(TAG, "========== 尿液分析检测结果 (原始 JSON) ==========");
            Log.d(TAG, jsonData.toString(2));
            Log.d(TAG, "================================================");
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("JSON 格式化失败："), TAG);
        }

        if (data.containsKey("raw_data")) {
            Log.d(TAG, "发现 raw_data 字段：" + data.get("raw_data"));
        }
        if (data.containsKey("reflectance")) {
            Log.d(TAG, "发现 reflectance 字段：" + data.get("reflectance"));
        }
        if (data.containsKey("gray_value")) {
            Log.d(TAG, "发现 gray_value 字段：" + data.get("gray_value"));
        }
        if (data.containsKey("concentration")) {
            Log.d(TAG, "发现 concentration 字段：" + data.get("concentration"));
        }

        if (data.containsKey("niu")) {
            Log.d(TAG, "发现 niu 字段（可用于线上分析）: " + data.get("niu"));
        }
        
        // 按项目顺序解析检测结果
        LinkedHashMap<String, String> parsed = new LinkedHashMap<>();
        // Walks ITEM_KEYS rather than the map's keys, so the output order is fixed and unknown
        // device keys are dropped.
        for (String key : UrineTestResultParser.ANALYTE_KEYS) {
            if (!data.containsKey(key)) {
                continue;
            }
            String raw = data.get(key).toString();
            String displayName;
            if (UrineTestResultParser.ANALYTE_NAMES.containsKey(key)) {
                // The display name is the parser's label with the upper-cased key in parentheses,
                // for example "label(PH)" for key "ph"; a key with no label shows as "PH" alone.
                // buildAiPrompt later extracts the part in parentheses.
                displayName = (String) UrineTestResultParser.ANALYTE_NAMES.get(key) + "(" + key.toUpperCase() + ")";
            } else {
                displayName = key.toUpperCase();
            }

            // There are three paths. Keys outside VALUE_ITEMS get level text only. Keys in both
            // VALUE_ITEMS and NUMERIC_ITEMS get value text plus a level judged here. Keys only in
            // VALUE_ITEMS get value text plus the parser's level text.
            boolean isValueItem = false;
            for (String item : UrineTestResultParser.DISPLAY_ANALYTE_KEYS) {
                if (item.equals(key)) {
                    isValueItem = true;
                    break;
                }
            }
            boolean isNumericItem = false;
            if (isValueItem) {
                for (String item : UrineTestResultParser.RANGE_ANALYTE_KEYS) {
                    if (item.equals(key)) {
                        isNumericItem = true;
                        break;
                    }
                }
            }

            if (!isValueItem) {
                parsed.put(displayName, UrineTestResultParser.describeValue(key, raw));
            } else if (isNumericItem) {
                String valueText = UrineTestResultParser.lookupRange(key, raw);
                // 根据数值判断偏高/偏低/正常
                String level = null;
                try {
                    // The raw reading is used as an index into a value table. A reading that is
                    // not an integer throws, and the catch leaves the level null.
                    int index = Integer.parseInt(raw);
                    HashMap<String, String[]> valueTables = UrineTestResultParser.CONCENTRATION_RANGES;
                    if ("cr".equals(key)) {
                        if (valueTables.containsKey("cr")) {
                            String[] values = valueTables.get("cr");
                            if (index >= 0 && index < values.length) {
                                // "≤" is stripped before parsing. The range is 4.4 to 17.7, so an
                                // entry "8.8" gives "正常" and "≤2.2" gives 2.2, which is "偏低".
                                double number = Double.parseDouble(values[index].replace("≤", ""));
                                if (number < 4.4) {
                                    level = "偏低";
                                } else if (number > 17.7) {
                                    level = "偏高";
                                } else {
                                    level = "正常";
                                }
                            }
                        }
                    } else if ("ca".equals(key)) {
                        if (valueTables.containsKey("ca")) {
                            String[] values = valueTables.get("ca");
                            if (index >= 0 && index < values.length) {
                                // Same scheme with a range of 2.5 to 7.5: 8.0 gives "偏高".
                                double number = Double.parseDouble(values[index].replace("≤", ""));
                                if (number < 2.5) {
                                    level = "偏低";
                                } else if (number > 7.5) {
                                    level = "偏高";
                                } else {
                                    level = "正常";
                                }
                            }
                        }
                    } else if ("sg".equals(key)) {
                        // Specific gravity reads from SG_VALUES instead of VALUE_TABLES, with a
                        // normal range of 1.010 to 1.025.
                        if (index >= 0 && index < UrineTestResultParser.SG_VALUES.length) {
                            double number = Double.parseDouble(UrineTestResultParser.SG_VALUES[index]);
                            if (number < 1.01) {
                                level = "偏低";
                            } else if (number > 1.025) {
                                level = "偏高";
                            } else {
                                level = "正常";
                            }
                        }
                    } else if ("ma".equals(key)) {
                        if (valueTables.containsKey("ma")) {
                            String[] values = valueTables.get("ma");
                            if (index >= 0 && index < values.length) {
                                // Both "<" and "=" are stripped. Values up to 30.0 are normal and
                                // higher values are "偏高"; there is no low case.
                                double number = Double.parseDouble(values[index].replace("<", "").replace("=", ""));
                                if (number <= 30.0) {
                                    level = "正常";
                                } else {
                                    level = "偏高";
                                }
                            }
                        }
                    } else if ("ket".equals(key)) {
                        if (valueTables.containsKey("ket")) {
                            String[] values = valueTables.get("ket");
                            if (index >= 0 && index < values.length) {
                                double number = Double.parseDouble(values[index]);
                                // Ketone at or below 0.5 is "正常"; anything higher is "偏高".
                                if (number <= 0.5) {
                                    level = "正常";
                                } else {
                                    level = "偏高";
                                }
                            }
                        }
                    } else if ("ph".equals(key) && index >= 0) {
                        if (index < UrineTestResultParser.PH_VALUES.length) {
                            double number = Double.parseDouble(UrineTestResultParser.PH_VALUES[index]);
                            if (number < 5.0) {
                                level = "偏低";
                            } else if (number > 7.0) {
                                level = "偏高";
                            } else {
                                level = "正常";
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any table entry that fails to parse also ends here, so the value is shown
                    // without a level.
                    level = null;
                }

                // When the value text is empty, the parser's level text is used instead of "value
                // (level)".
                if (valueText != null && !valueText.isEmpty()) {
                    if (level != null && !level.isEmpty()) {
                        parsed.put(displayName, valueText + " (" + level + ")");
                    } else {
                        parsed.put(displayName, valueText);
                    }
                } else {
                    parsed.put(displayName, UrineTestResultParser.describeValue(key, raw));
                }
            } else {
                // Here the level comes from the parser rather than from the thresholds above.
                String valueText = UrineTestResultParser.lookupRange(key, raw);
                String levelText = UrineTestResultParser.describeValue(key, raw);
                if (valueText != null && !valueText.isEmpty()) {
                    parsed.put(displayName, valueText + " (" + levelText + ")");
                } else {
                    parsed.put(displayName, levelText);
                }
            }
            Log.d("UrineTestResultParser", displayName + ": " + parsed.get(displayName));
        }
        // resultMap is replaced only after the whole parsed map is built.
        resultMap.clear();
        resultMap.putAll(parsed);

        Log.d(TAG, "========== 尿液分析检测结果 (解析后) ==========");
        for (String key : parsed.keySet()) {
            Log.d(TAG, key + ": " + parsed.get(key));
        }
        Log.d(TAG, "=============================================");

        emptyHint.setVisibility(View.GONE);
        // Previous rows are removed first so repeated results do not stack up.
        resultContainer.removeAllViews();
        
        for (String key : parsed.keySet()) {
            String value = parsed.get(key);
            
            // 文字颜色
            int textColor = getColor(R.color.text_light);
            
            // 创建项目行
            android.widget.LinearLayout itemLayout = new android.widget.LinearLayout(this);
            itemLayout.setOrientation(android.widget.LinearLayout.HORIZONTAL);
            // 适当的内边距
            itemLayout.setPadding(0, 16, 0, 16);
            itemLayout.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));

            // 1. 在每一行前面添加一条灰色分隔线
            android.view.View divider = new android.view.View(this);
            divider.setBackgroundColor(getColor(R.color.divider_line));
            android.widget.LinearLayout.LayoutParams dividerParams = new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.MATCH_PARENT, 1);
            dividerParams.setMargins(0, 8, 0, 8);
            divider.setLayoutParams(dividerParams);

            // 项目名称
            android.widget.TextView nameTextView = new android.widget.TextView(this);
            nameTextView.setText(key);
            nameTextView.setTextColor(getColor(R.color.text_light));
            // setTextSize with one argument uses sp units.
            nameTextView.setTextSize(16);
            nameTextView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    0, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            nameTextView.setGravity(android.view.Gravity.START);
            
            // 检测结果值
            android.widget.TextView valueTextView = new android.widget.TextView(this);
            valueTextView.setText(value);
            valueTextView.setTextColor(textColor);
            valueTextView.setTextSize(16);
            valueTextView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                    android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
            // 靠右
            valueTextView.setGravity(android.view.Gravity.END);
            
            itemLayout.addView(nameTextView);
            itemLayout.addView(valueTextView);
            
            // 添加分隔线和项目行
            resultContainer.addView(divider);
            resultContainer.addView(itemLayout);
        }

        // Shown even when no item was recognized.
        reportButton.setVisibility(View.VISIBLE);
        
        // 保存检测记录
        if (!resultMap.isEmpty()) {
            try {
                HealthTestRecord record = new HealthTestRecord();
                record.setId(UUID.randomUUID().toString());
                record.setPersonId(selectedPersonId);
                record.setTestType("urine");
                record.setTestTypeName("尿液分析");
                record.setTestTime(System.currentTimeMillis());
                record.setResultsJson(new Gson().toJson(resultMap));
                // The tongue photo path is stored in the record's face photo field when one
                // exists.
                if (imagePath != null && !imagePath.isEmpty()) {
                    record.setFacePhotoPath(imagePath);
                }

                recordId = healthRecordStore.upsertAndGetId(record);
            } catch (Exception e) {
                Log.e(TAG, "保存检测记录失败", e);
            }
        }
        
        // Resets the button even when nothing parsed, ending the checking state after any
        // non-empty reply.
        resetCheckUi();
    }

    /**
     * 跳转到 AI 诊断页面，并在后台线程请求 AI 建议
     */
    public final void requestAiAdvice() {
        // The TreeMap sorts by display name, so the same results always give the same key, for
        // example "urine:p1:{A(X)=1, B(Y)=2}". A null person id leaves the middle part empty.
        String adviceKey = "urine:" + (selectedPersonId != null ? selectedPersonId : "") + ":"
                + new TreeMap<>(resultMap).toString();

        App app = App.getInstance();
        // The key and its loading flag are set on App before the diagnosis page opens, so that
        // page can find the pending request.
        app.setCurrentAiAdviceKey(adviceKey);
        app.setAiAdviceLoadingForKey(adviceKey, true);

        // 保存当前报告 JSON 到 App 和数据库
        String reportJson = com.pelverex.ai.service.HealthScoreCalculator.toJson2(
            com.pelverex.ai.service.HealthScoreCalculator.buildReportFromMap("urine", null, resultMap)
        );
        // The report JSON is built from resultMap with no second argument. It is shared through
        // App and written onto the record identified by recordId.
        app.setCurrentAiAdviceReportJson(reportJson);
        healthRecordStore.updateRecordValue(recordId, reportJson);

        // 跳转到结果页
        Intent jumpIntent = new Intent(this, AiDiagnosisActivity.class);
        // The page opens before the request thread starts, so it appears at once while the request
        // runs.
        startActivity(jumpIntent);

        // 启动异步任务发起 AI 请求
        new Thread(new AiAdviceTask2(
            this, adviceKey, imagePath,
            selectedPersonName, selectedPersonGender,
            selectedPersonAge, selectedPersonHeight, selectedPersonWeight,
            3
        )).start();
    }

    /**
     * Needs a connected manager. It sets the UI to checking, then picks a device check and sends
     * its first command. The result comes back later through handleUrineResult.
     */
    public final void startUrineCheck() {
        if (urineAnalyzerManager == null || !urineAnalyzerManager.isConnected()) {
            Toast.makeText(this, "请先连接设备", Toast.LENGTH_SHORT).show();
            return;
        }
        checking = true;
        startButton.setText("停止检测");
        startButton.setBackgroundResource(R.drawable.danger_button_background);
        checkStatusText.setText("检测状态: 正在检测...");
        progressBar.setVisibility(View.VISIBLE);
        progressBar.setProgress(0);

        // 发送检测命令
        try {
            // 首先尝试获取设备支持的所有检测项
            List<Check> checks = Products.supportChecks(urineAnalyzerManager.device);
            // An empty or null check list ends the attempt, clears checking and shows a restart
            // hint.
            if (checks != null && !checks.isEmpty()) {
                // 查找尿液检测项
                com.melnovel.melnovel.core.models.Check urineCheck = null;
                for (com.melnovel.melnovel.core.models.Check check : checks) {
                    // 记录所有检测项用于调试
                    Log.d(TAG, "检测项: " + check.name + ", handwareCode=" + check.handwareCode);
                    // 查找尿液相关的检测项 - 尝试多种可能的命名
                    if (check.name != null && (check.name.contains("尿液") || check.name.toLowerCase().contains("urine"))) {
                        urineCheck = check;
                        break;
                    }
                }
                // 如果没有找到尿液检测项，尝试使用第一个检测项
                if (urineCheck == null) {
                    // Without a match, the device's first check is used as a fallback.
                    urineCheck = checks.get(0);
                }
                // 获取检测项的第一个检测指令
                List<Cmd> cmds = urineCheck.getCmds();
                if (cmds != null && !cmds.isEmpty()) {
                    // Only the first command of the chosen check is sent.
                    com.melnovel.melnovel.core.models.Cmd cmd = cmds.get(0);
                    // 发送检测命令
                    urineAnalyzerManager.sendCommand(urineCheck, cmd);
                    Log.d(TAG, "发送检测命令: check=" + urineCheck.name + ", cmd=" + cmd.desc);
                } else {
                     // Failure paths clear checking here, but the button text and progress bar are
                     // left to UrineAnalyzerUpdater with code 1 and the given message.
                     checking = false;
                     runOnUiThread(new UrineAnalyzerUpdater(UrineAnalyzerActivity.this, "没有可用的检测指令，请更换试纸后重试", 1));
                }
            } else {
                 checking = false;
                 runOnUiThread(new UrineAnalyzerUpdater(UrineAnalyzerActivity.this, "设备不支持该检测项，请重启设备后重试", 1));
            }
        } catch (Exception e) {
            // An exception from the SDK call is logged, and the user sees a connection hint
            // through the same updater.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("发送检测命令失败: "), TAG);
            checking = false;
            runOnUiThread(new UrineAnalyzerUpdater(UrineAnalyzerActivity.this, "检测启动失败，请检查设备连接后重试", 1));
        }
    }


    /**
     * The dialog is dismissed on destroy so it is not left attached to a finished window. The
     * activity is also removed from App.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        dismissSelfCheckDialog();
        App.getInstance().clearCurrentActivity();
    }
    
    /**
     * onPause queues UrineAnalyzerRunnable code 8 and unregisters the screen from App; onResume
     * registers it again.
     */
    @Override
    public final void onPause() {
        super.onPause();
        runOnUiThread(new UrineAnalyzerRunnable(this, 8));
        App.getInstance().clearCurrentActivity();
    }
}
