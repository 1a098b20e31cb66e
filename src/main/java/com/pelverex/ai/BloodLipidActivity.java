/*
 * Runs one blood-lipid test screen. It binds the views, reuses or creates the shared
 * UrineAnalyzerManager and clears its cached results, then waits for device data. Results arrive
 * as a map in showResults, which lifts nested containers, converts mg/dL or g/L readings, matches
 * entries to LipidIndicators, renders rows and saves one HealthTestRecord. Device errors go
 * through handleDeviceError, which either stops on insufficient blood or shows one dialog per
 * distinct error. startAiAdvice publishes a report through App, opens AiDiagnosisActivity and
 * starts a single background AiAdviceRunnable, and static prompt builders and a blocking
 * tongue-image upload sit alongside that flow.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.model.HealthTestRecord;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.HealthScoreCalculator;
import com.pelverex.ai.service.LabItemRef;
import com.pelverex.ai.service.LipidIndicators;
import com.pelverex.ai.service.ResultRow;
import com.pelverex.ai.service.UrineAnalyzerManager;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import logging.AppLogger;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import strings.StringUtil;

/**
 * State lives in public fields so the helper classes built with this activity (click listener,
 * result callback, advice runnable) can read and change it; the view fields must only be touched
 * on the main thread, as Android requires.
 */
public class BloodLipidActivity extends AppCompatActivity {
    public static final String appVersion = RemoteAiConfig.getAdviceUrl();
    public static final String TAG = "BloodLipidActivity";

    /**
     * Dialog currently shown from this class; every new dialog is preceded by dismissAlert, which
     * always nulls this field, so at most one is open at a time.
     */
    public androidx.appcompat.app.AlertDialog alertDialog;

    // 图片选择/拍照启动器
    public ActivityResultLauncher photoPickerLauncher;
    public ActivityResultLauncher cameraLauncher;

    public TextView statusText;
    public TextView titleText;
    public TextView statusLabel;
    public LinearLayout resultContainer;
    public TextView emptyHint;
    public CardView resultCard;
    public CardView loadingCard;
    public CardView actionCard;
    public TextView retryText;
    public ImageButton captureButton;
    /**
     * Read from the launching intent; true means the strip is already in place, so the first
     * status prompt asks for blood rather than a strip. Both error paths set it back to false.
     */
    public boolean stripInPlace = false;

    public UrineAnalyzerManager analyzer;
    public com.pelverex.ai.service.HealthRecordStore recordRepo;
    /**
     * Set once the first indicator-bearing result has been handled, so later calls to showResults
     * never add a second record, even if the first save threw.
     */
    public boolean recordSaved = false;
    public boolean resultShown = false;
    public boolean hasAbnormalResult = false;
    /**
     * Label-to-text rows of the last rendered result; startAiAdvice builds its key, report and
     * prompt data from it, and showResults replaces it rather than editing it.
     */
    public LinkedHashMap resultValues = new LinkedHashMap();

    /**
     * Built in onCreate with 210-second timeouts, so it is null before that.
     */
    public OkHttpClient httpClient;

    /**
     * When non-empty it is written into the saved record's face photo path and handed to the
     * advice runnable.
     */
    public String sessionId = null;
    public long lastResetTime = 0L;

    public String personId;
    public String personName;
    public String personGender;
    public int personAge;
    public double personHeight;
    public double personWeight;
    public String recordId;
    /**
     * Makes the background advice request start only once per activity instance, while the
     * diagnosis screen may be opened any number of times.
     */
    public boolean aiRequested = false;
    /**
     * Once true the insufficient-blood dialog is not shown again; nothing in this class resets it.
     */
    public boolean dripStopped = false;
    public final Gson gson = new Gson();
    /**
     * Code and description pair of the last error that produced a dialog; the same pair arriving
     * again only updates the status label.
     */
    public String lastErrorKey = null;

    // 设备上报的检测流程状态（由 HealthDetectorActivity 按 join/start/pullout 步骤维护）
    public boolean stripInserted = false;
    public boolean measuring = false;
    public boolean resultReceived = false;
    public boolean testCompleted = false;
    public boolean resultSaved = false;
    public HashMap lastResult = null;
    // 检测流程中切换显示的面板
    public View statusPanel;
    public View resultPanel;
    public View advicePanel;
    public View guidePanel;
    public View actionPanel;

    /**
     * 格式化人员信息为输出格式
     * 格式：性别，年龄，身高，体重（如：女，34岁，178cm，78.9kg）
     */
    public static String formatPersonInfo(String gender, int age, double height, double weight) {
        // Null or empty gender and zero or negative age, height or weight are left out rather than
        // printed, so the result is empty when nothing is known.
        List parts = new ArrayList();
        if (gender != null && !gender.isEmpty()) parts.add(gender);
        if (age > 0) parts.add(age + "岁");
        // Whole-valued doubles print without a fraction: 178.0 gives 178cm while 178.5 keeps
        // 178.5cm.
        if (height > 0) parts.add((height == Math.floor(height) ? String.valueOf((int) height) : String.valueOf(height)) + "cm");
        if (weight > 0) parts.add((weight == Math.floor(weight) ? String.valueOf((int) weight) : String.valueOf(weight)) + "kg");
        StringBuilder sb = new StringBuilder();
        // The full-width comma goes only between parts, never before the first or after the last.
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append("，");
            sb.append((String) parts.get(i));
        }
        return sb.toString();
    }

    // ==================== 生命周期 ====================

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_urine_analysis);
        AppUtils.applyWindowInsets(this);
        // Registers this screen as App's current activity; onResume repeats it because onPause
        // clears it.
        App.getInstance().setCurrentActivity(this);

        // Missing extras leave null, 0 or false, which formatPersonInfo then omits from prompts.
        personId = getIntent().getStringExtra("selectedPersonId");
        personName = getIntent().getStringExtra("selectedPersonName");
        personGender = getIntent().getStringExtra("selectedPersonGender");
        personAge = getIntent().getIntExtra("selectedPersonAge", 0);
        personHeight = getIntent().getDoubleExtra("selectedPersonHeight", 0);
        personWeight = getIntent().getDoubleExtra("selectedPersonWeight", 0);
        stripInPlace = getIntent().getBooleanExtra("stripInPlace", false);

        recordRepo = new com.pelverex.ai.service.HealthRecordStore(this);
        // The connect, read and write phases each allow 210 seconds, so the blocking call in
        // recognizeTongue can wait that long per phase before failing into its empty result.
        this.httpClient = (new OkHttpClient.Builder()).connectTimeout(210L, TimeUnit.SECONDS).readTimeout(210L, TimeUnit.SECONDS).writeTimeout(210L, TimeUnit.SECONDS).build();

        statusText = findViewById(R.id.statusText);
        titleText = findViewById(R.id.one_generate);
        statusLabel = findViewById(R.id.device_des);
        resultContainer = findViewById(R.id.reference_value_info);
        emptyHint = findViewById(R.id.login_public_key_view);
        resultCard = findViewById(R.id.card_ai);
        loadingCard = findViewById(R.id.card_google);
        actionCard = findViewById(R.id.clear_xiao);
        retryText = findViewById(R.id.clear_ai);
        captureButton = findViewById(R.id.captureButton);
        statusPanel = loadingCard;
        resultPanel = resultCard;
        advicePanel = retryText;
        guidePanel = emptyHint;
        actionPanel = actionCard;

        // Launchers must be registered here, before the activity is started, as the Activity
        // Result API requires; the second constructor argument lets one callback class tell the
        // two launchers apart.
        photoPickerLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(2),
                new BloodLipidResultCallback(this, 0)
        );
        cameraLauncher = registerForActivityResult(
                new androidx.fragment.app.HealthResultContract(3),
                new BloodLipidResultCallback(this, 1)
        );

        // The manager is shared through App so its device connection outlives this screen; one
        // created here is stored back for later screens.
        this.analyzer = App.getInstance().getUrineAnalyzerManager();
        if (this.analyzer == null) {
            this.analyzer = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(this.analyzer);
        }

        // 清空旧的检测缓存
        this.analyzer.cachedResults = null;
        this.analyzer.cacheTime = 0L;
        Log.d("UrineAnalyzerManager", "已清空缓存检测结果");

        refreshDeviceStatus();
        // One listener class serves both buttons, told apart by its integer argument.
        captureButton.setOnClickListener(new BloodLipidClickListener(this, 0));
        retryText.setOnClickListener(new BloodLipidClickListener(this, 1));

        // Starting state: no result, loading card shown, result, action and retry hidden, until
        // showResults or an error changes it.
        resultShown = false;
        hasAbnormalResult = false;
        resultContainer.removeAllViews();
        emptyHint.setVisibility(View.VISIBLE);
        resultCard.setVisibility(View.GONE);
        actionCard.setVisibility(View.GONE);
        loadingCard.setVisibility(View.VISIBLE);
        retryText.setVisibility(View.GONE);
        // The first prompt depends on stripInPlace: waiting for blood when the strip is already
        // in, otherwise waiting for a strip.
        statusLabel.setText(stripInPlace ? "\u68c0\u6d4b\u72b6\u6001: \u7b49\u5f85\u6ef4\u5165\u8840\u6db2..." : "\u68c0\u6d4b\u72b6\u6001: \u7b49\u5f85\u63d2\u5165\u8bd5\u7eb8");
    }

    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        refreshDeviceStatus();
    }

    @Override
    public final void onPause() {
        super.onPause();
        App.getInstance().clearCurrentActivity();
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        dismissAlert();
        App.getInstance().clearCurrentActivity();
    }

    // ==================== 设备状态 ====================

    public final void refreshDeviceStatus() {
        // Returns quietly if the views are not yet bound.
        if (statusText == null) {
            return;
        }
        if (analyzer != null && analyzer.isConnected()) {
            // Connected with a device object shows its model, or Unknown when getModel throws;
            // connected without one shows Y911; otherwise the not-connected text in red.
            BleDevice device = analyzer.device;
            String model;
            if (device != null) {
                model = "Unknown";
                try {
                    model = device.getModel();
                } catch (Exception ignored) {
                    // ignore
                }
            } else {
                model = "Y911";
            }
            statusText.setText("\u8bbe\u5907\u72b6\u6001: \u5df2\u8fde\u63a5 (" + model + ")");
            statusText.setTextColor(getColor(R.color.green_main));
        } else {
            statusText.setText("\u8bbe\u5907\u72b6\u6001: \u672a\u8fde\u63a5");
            statusText.setTextColor(getColor(R.color.red_main));
        }
    }

    // ==================== 检测结果显示 ====================

    public final void showResults(HashMap result) {
        // Null or empty input leaves the screen untouched, including the loading card.
        if (result == null || result.isEmpty()) {
            return;
        }
        Log.d(TAG, "========== 血脂检测结果 ==========");
        Iterator logIter = result.keySet().iterator();
        while (logIter.hasNext()) {
            String logKey = (String) logIter.next();
            Log.d(TAG, "  [" + logKey + "] = " + result.get(logKey));
        }
        try {
            // The JSON form is only logged; a conversion failure is logged and the method
            // continues.
            JSONObject json = new JSONObject((java.util.Map) result);
            Log.d(TAG, "血脂检测结果 JSON: " + json);
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("JSON \u683c\u5f0f\u5316\u5931\u8d25\uff1a"), TAG);
        }

        List indicatorList = LipidIndicators.indicators;
        // Works on a copy, so the caller's map is never changed.
        LinkedHashMap displayMap = new LinkedHashMap(result);
        // Entries nested one level under any of these keys are lifted to the top level without
        // overwriting a top-level key of the same name; for example {data:{TC:5}} yields TC 5,
        // while {TC:4, data:{TC:5}} keeps TC 4.
        String[] containerKeys = new String[]{"payload", "data", "result", "obj"};
        for (String cKey : containerKeys) {
            Object containerObj = result.get(cKey);
            if (containerObj instanceof Map) {
                Map containerMap = (Map) containerObj;
                for (java.util.Map.Entry<?,?> entry : ((Map<?,?>) containerMap).entrySet()) {
                    // Null keys inside a container are skipped, since keys are used as text from
                    // here on.
                    if (entry.getKey() == null) continue;
                    String entryKey = String.valueOf(entry.getKey());
                    if (!displayMap.containsKey(entryKey)) {
                        displayMap.put(entryKey, entry.getValue());
                    }
                }
            }
        }

        // Collects the values to display; it starts as a full copy so plain scalar entries pass
        // through unchanged.
        LinkedHashMap persistedMap = new LinkedHashMap();
        persistedMap.putAll(displayMap);

        // First pass: any entry other than units whose value is a list or array of maps is read as
        // a list of unit readings, each naming its item by key or else by name.
        Iterator iter = displayMap.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            String key = (String) entry.getKey();
            // The units entry is left to the second pass below, whatever its case.
            if ("units".equalsIgnoreCase(key)) continue;
            Object val = entry.getValue();
            List unitsList = new ArrayList();
            if (val instanceof List) {
                for (Object item : (List) val) {
                    if (item instanceof Map) unitsList.add(item);
                }
            } else if (val instanceof Object[]) {
                for (Object item : (Object[]) val) {
                    if (item instanceof Map) unitsList.add(item);
                }
            }
            if (unitsList.isEmpty()) continue;

            for (Object unitObj : unitsList) {
                Map unitMap = (Map) unitObj;
                Object nameObj = unitMap.containsKey("key")
                        ? unitMap.get("key") : unitMap.get("name");
                // A reading needs a name and a present, non-null value; anything else is skipped
                // silently.
                if (nameObj == null || !unitMap.containsKey("value")) continue;
                Object unitVal = unitMap.get("value");
                if (unitVal == null) continue;
                String nameStr = String.valueOf(nameObj);
                // The unit comes from units when that key exists, otherwise from unit, and becomes
                // empty when neither is set.
                Object unitObj2 = unitMap.containsKey("units")
                        ? unitMap.get("units") : unitMap.get("unit");
                String unitString = unitObj2 == null ? "" : String.valueOf(unitObj2);
                String originalValue = String.valueOf(unitMap.get("value")).trim();
                LabItemRef item = LipidIndicators.findIndicator(nameStr);
                Double numericVal = LipidIndicators.parseNumber(originalValue);
                String displayValue = originalValue;
                Double refValue;
                // A mg/dL reading for a known indicator with a stored factor is divided by that
                // factor and shown in the indicator's own unit; a factor of 40 turns 200 mg/dL
                // into 5. Otherwise the raw unit is appended unless the value text already
                // contains it, ignoring case.
                if (item != null && numericVal != null && unitString.toLowerCase(Locale.ROOT).contains("mg/dl")
                        && (refValue = LipidIndicators.referenceValues.get(item.code)) != null) {
                    displayValue = LipidIndicators.formatNumber(numericVal / refValue) + (item.unit.isEmpty() ? "" : " " + item.unit);
                } else if (!unitString.isEmpty() && !originalValue.toLowerCase(Locale.ROOT).contains(unitString.toLowerCase(Locale.ROOT))) {
                    displayValue = StringUtil.joinWithSeparator(originalValue, " ", unitString);
                }
                // Stored under the reading's own name, which may replace a top-level entry with
                // that name.
                persistedMap.put(nameStr, displayValue);
            }
        }

        // Second pass: finds the first top-level key equal to units ignoring case; maps in that
        // list without their own unit field pair an item name with a unit label for a value stored
        // elsewhere.
        Iterator iter2 = displayMap.entrySet().iterator();
        Object unitsDataObj = null;
        while (iter2.hasNext()) {
            Map.Entry entry = (Map.Entry) iter2.next();
            String mKey = (String) entry.getKey();
            if ("units".equalsIgnoreCase(mKey)) {
                unitsDataObj = entry.getValue();
                break;
            }
        }
        if (unitsDataObj instanceof List) {
            List uList = (List) unitsDataObj;
            for (Object uObj : uList) {
                if (!(uObj instanceof Map)) continue;
                Map uMap = (Map) uObj;
                // Maps that carry their own unit were already handled in the first pass.
                if (uMap.containsKey("units") || uMap.containsKey("unit")) continue;
                Object nameObj = uMap.get("name");
                Object unitVal = uMap.get("value");
                if (nameObj == null || unitVal == null) continue;
                LabItemRef item = LipidIndicators.findIndicator(String.valueOf(nameObj));
                if (item == null) continue;
                // Indicators without a display unit are never converted.
                if (item.unit.isEmpty()) continue;
                String unitText = String.valueOf(unitVal).trim();
                String lowerUnit = unitText.toLowerCase(Locale.ROOT).replace(" ", "");
                // Only these three labels, compared lowercased with spaces removed, trigger
                // conversion; any other label leaves the value alone.
                if (lowerUnit.equals("mg/dl") || lowerUnit.equals("mmol/l") || lowerUnit.equals("g/l")) {
                    String matchedKey = null;
                    // Finds the first scalar entry resolving to the same LabItemRef; the test is
                    // by identity, so it relies on findIndicator returning shared instances.
                    for (java.util.Map.Entry<?,?> entry : ((Map<?,?>) persistedMap).entrySet()) {
                        String entryKey = (String) entry.getKey();
                        if ("units".equalsIgnoreCase(entryKey)) continue;
                        Object entryValue = entry.getValue();
                        if (entryValue instanceof List) continue;
                        if (entryValue instanceof Map) continue;
                        LabItemRef entryRef = LipidIndicators.findIndicator(entryKey);
                        if (entryRef == item) {
                            matchedKey = entryKey;
                            break;
                        }
                    }
                    if (matchedKey == null) continue;
                    Object currentValue = persistedMap.get(matchedKey);
                    Double numVal = LipidIndicators.parseNumber(String.valueOf(currentValue));
                    if (numVal == null) continue;
                    // mmol/L keeps the value, mg/dL divides by the stored factor, and g/L divides
                    // by a hundredth of it because 1 g/L equals 100 mg/dL; with a factor of 40, 2
                    // g/L becomes 2 / 0.4 = 5.
                    Double divisor = null;
                    String normalizedUnit = unitText.toLowerCase(Locale.ROOT).replace(" ", "");
                    if (normalizedUnit.equals("mmol/l")) {
                        divisor = 1.0;
                    } else if (!item.unit.isEmpty()) {
                        Double currentDivisor = LipidIndicators.referenceValues.get(item.code);
                        if (currentDivisor != null) {
                            if (normalizedUnit.equals("mg/dl")) {
                                divisor = currentDivisor;
                            } else if (normalizedUnit.equals("g/l")) {
                                divisor = currentDivisor / 100.0;
                            }
                        }
                    }
                    // With no usable factor the existing value is left unchanged.
                    if (divisor != null) {
                        String converted = LipidIndicators.formatNumber(numVal / divisor) + (item.unit.isEmpty() ? "" : " " + item.unit);
                        persistedMap.put(matchedKey, converted);
                    }
                }
            }
        }

        // Rows follow the order of LipidIndicators.indicators, not the device's order; each
        // indicator takes the first persistedMap key with a non-null value that resolves to it.
        List rows = new ArrayList();
        LinkedHashMap displayResults = new LinkedHashMap();
        boolean hasIndicatorResult = false;
        Iterator indicatorIter = LipidIndicators.indicators.iterator();
        while (indicatorIter.hasNext()) {
            LabItemRef indicator = (LabItemRef) indicatorIter.next();
            String deviceKey = null;
            if (indicator != null) {
                Iterator keyIter = persistedMap.entrySet().iterator();
                while (keyIter.hasNext()) {
                    Map.Entry keyEntry = (Map.Entry) keyIter.next();
                    String candidateKey = (String) keyEntry.getKey();
                    if (keyEntry.getValue() != null && LipidIndicators.findIndicator(candidateKey) == indicator) {
                        deviceKey = candidateKey;
                        break;
                    }
                }
            }
            if (deviceKey == null) {
                continue;
            }
            Object rawValue = persistedMap.get(deviceKey);
            Double numericValue = LipidIndicators.parseNumber(String.valueOf(rawValue));
            // A non-numeric value becomes one row without a status, but still counts as an
            // indicator result.
            if (numericValue == null) {
                String text = String.valueOf(rawValue).trim();
                rows.add(new ResultRow(indicator.name, text, null));
                displayResults.put(indicator.name, text);
                hasIndicatorResult = true;
                continue;
            }
            String status;
            // lowerBoundOnly indicators are only flagged below min; others are 偏高 above max, 偏低
            // below min and 正常 otherwise, so values equal to a bound are normal. With max 5.2, a
            // value of 6.1 is 偏高.
            if (indicator.lowerBoundOnly) {
                status = numericValue < indicator.min ? "偏低" : "正常";
            } else {
                status = numericValue > indicator.max ? "偏高"
                        : (numericValue < indicator.min ? "偏低" : "正常");
            }
            // Always two decimals in the root locale so the separator is a dot; 5 becomes 5.00
            // before the indicator's unit is appended.
            String formattedValue = String.format(Locale.ROOT, "%.2f", numericValue);
            if (!indicator.unit.isEmpty()) {
                formattedValue = StringUtil.joinWithSeparator(formattedValue, " ", indicator.unit);
            }
            rows.add(new ResultRow(indicator.name, formattedValue, status));
            String itemName = indicator.name;
            displayResults.put(itemName, formattedValue);
            // Each numeric indicator also gets a range row whose label carries a fixed suffix;
            // rendering looks for that suffix to stack the row.
            String rangeText = new StringBuilder().append(indicator.rangeText).append("\u3002\u5f53\u524d\u72b6\u6001\uff1a").append(status).toString();
            rows.add(new ResultRow(itemName + "\u53c2\u8003\u8303\u56f4", rangeText, status));
            displayResults.put(itemName + "\u53c2\u8003\u8303\u56f4", rangeText);
            hasIndicatorResult = true;
        }
        // The temp value is divided by 10, so 365 shows as 36.5 °C; a non-numeric temp is shown as
        // is. It never counts as an indicator result.
        Object tempObj = persistedMap.get("temp");
        if (tempObj != null) {
            Double tempValue = LipidIndicators.parseNumber(String.valueOf(tempObj));
            String tempText = tempValue != null
                    ? String.format(Locale.ROOT, "%.1f \u00b0C", tempValue / 10.0)
                    : String.valueOf(tempObj);
            rows.add(new ResultRow("温度", tempText, null));
            displayResults.put("温度", tempText);
        }
        // When no indicator matched, everything built so far, temperature included, is discarded
        // and each non-metadata key is listed raw in alphabetical order; keys are lowercased
        // before the skip check, so Data or DATA are skipped too.
        if (!hasIndicatorResult) {
            rows.clear();
            displayResults.clear();
            HashSet skipKeys = new HashSet(Arrays.asList(new String[]{"device", "raw", "step", "type", "data", "payload", "result", "obj"}));
            ArrayList keys = new ArrayList(persistedMap.keySet());
            Collections.sort(keys);
            Iterator keyIter2 = keys.iterator();
            while (keyIter2.hasNext()) {
                String k = (String) keyIter2.next();
                if (skipKeys.contains(k.toLowerCase(Locale.ROOT))) continue;
                Object v = persistedMap.get(k);
                if (v != null) {
                    String val = String.valueOf(v).trim();
                    rows.add(new ResultRow(k, val, null));
                    displayResults.put(k, val);
                }
            }
        }

        // A new map is assigned, so a copy already taken by startAiAdvice keeps the earlier
        // values.
        resultValues = new LinkedHashMap(displayResults);
        resultShown = true;
        hasAbnormalResult = hasIndicatorResult;
        emptyHint.setVisibility(View.GONE);
        // Old rows are removed first, so a repeated call shows only the newest result.
        resultContainer.removeAllViews();
        Iterator rowIter = rows.iterator();
        while (rowIter.hasNext()) {
            ResultRow row = (ResultRow) rowIter.next();
            // Temperature is blue, high red, low orange, normal green, and rows without a status
            // black.
            int valueColor = "温度".equals(row.label) ? getColor(R.color.blue_main)
                    : ("偏高".equals(row.status) ? getColor(R.color.red_main)
                    : ("偏低".equals(row.status) ? getColor(R.color.orange_main)
                    : ("正常".equals(row.status) ? getColor(R.color.green_main)
                    : getColor(R.color.black_header))));
            // A one-pixel divider precedes every row, including the first.
            View divider = new View(this);
            divider.setBackgroundColor(getColor(R.color.gray_divider));
            LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            dividerParams.setMargins(0, 8, 0, 8);
            divider.setLayoutParams(dividerParams);
            resultContainer.addView(divider);
            // Range rows stack the label above a smaller left-aligned value; other rows give the
            // label weight 1 to fill the width and right-align the value.
            boolean stacked = row.label.contains("\u53c2\u8003\u8303\u56f4");
            LinearLayout rowLayout = new LinearLayout(this);
            rowLayout.setOrientation(stacked ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            rowLayout.setPadding(0, 16, 0, 16);
            rowLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            TextView labelView = new TextView(this);
            labelView.setText(row.label);
            labelView.setTextColor(getColor(R.color.black_header));
            labelView.setTextSize(16.0f);
            labelView.setGravity(android.view.Gravity.START);
            TextView valueView = new TextView(this);
            valueView.setText(row.value);
            valueView.setTextColor(valueColor);
            valueView.setGravity(stacked ? android.view.Gravity.START : android.view.Gravity.END);
            if (stacked) {
                valueView.setTextSize(14.0f);
                valueView.setPadding(0, 8, 0, 0);
            } else {
                valueView.setTextSize(16.0f);
                labelView.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f));
                valueView.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            }
            rowLayout.addView(labelView);
            rowLayout.addView(valueView);
            resultContainer.addView(rowLayout);
        }

        // With indicator results the action card is hidden, retry is offered, and a record is
        // saved once.
        if (hasIndicatorResult) {
            actionCard.setVisibility(View.GONE);
            loadingCard.setVisibility(View.GONE);
            resultCard.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.VISIBLE);
            statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: \u68c0\u6d4b\u5b8c\u6210");
            if (!recordSaved) {
                try {
                    HealthTestRecord record = new HealthTestRecord();
                    // The random UUID becomes both the record id and recordId, which startAiAdvice
                    // later uses to update this record's report.
                    record.setId(UUID.randomUUID().toString());
                    record.setPersonId(this.personId);
                    record.setTestType("blood_lipid");
                    record.setTestTypeName("\u8840\u8102");
                    record.setTestTime(System.currentTimeMillis());
                    record.setResultsJson(gson.toJson(displayResults));
                    record.setRemark("\u5168\u8840");
                    if (this.sessionId != null && !this.sessionId.isEmpty()) {
                        record.setFacePhotoPath(this.sessionId);
                    }
                    // The report is built from the same displayResults saved as the results JSON,
                    // so both describe the same rows.
                    record.setReportJson(HealthScoreCalculator.toJson2(HealthScoreCalculator.buildReportFromMap("blood_lipid", "全血", displayResults)));
                    this.recordRepo.add(record);
                    this.recordId = record.getId();
                    Log.d(TAG, "血脂记录已保存: " + this.recordId);
                } catch (Exception e) {
                    Log.e(TAG, "保存检测记录失败", e);
                }
                // Set outside the try block, so a failed save is not retried on the next result.
                recordSaved = true;
            }
        } else {
            // Without indicator results the action card shows, retry stays hidden and no record is
            // saved.
            actionCard.setVisibility(View.VISIBLE);
            loadingCard.setVisibility(View.GONE);
            resultCard.setVisibility(View.VISIBLE);
            retryText.setVisibility(View.GONE);
            statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: \u68c0\u6d4b\u5b8c\u6210");
        }
    }

    // ==================== 设备错误处理 ====================

    public final void handleDeviceError(Object payload) {
        // Any payload is accepted, but code, desc and suggestion are read only from a Map; other
        // payloads leave all three empty.
        Log.d(TAG, "========== 收到设备错误 ==========");
        String errCode = "";
        String errDesc = "";
        String suggestion = "";

        if (payload instanceof Map) {
            Map payMap = (Map) payload;
            for (Object key : payMap.keySet()) {
                Log.d(TAG, "  [" + key + "] = " + payMap.get(key));
            }
            Object codeObj = payMap.get("code");
            errCode = codeObj == null ? "" : String.valueOf(codeObj);
            Object descObj = payMap.get("desc");
            errDesc = descObj == null ? "" : String.valueOf(descObj);
            Object suggestObj = payMap.get("suggestion");
            suggestion = suggestObj == null ? "" : String.valueOf(suggestObj);
        }
        Log.d(TAG, "错误解析: code=" + errCode + ", desc=" + errDesc + ", suggestion=" + suggestion);

        // Insufficient blood is recognised by the description text or by codes 131 or 251 compared
        // as strings, so a numeric code works through String.valueOf.
        boolean isDripInsufficient = errDesc.contains("滴血不足")
                || "131".equals(errCode) || "251".equals(errCode);
        if (isDripInsufficient) {
            showDripInsufficient(errDesc);
        } else {
            // Like the insufficient-blood path, any other error clears stripInPlace.
            stripInPlace = false;
            String errorTitle = errDesc.isEmpty() ? "\u68c0\u6d4b\u5931\u8d25" : errDesc;
            // Detail text is desc, a blank line and the suggestion, each only when present, with a
            // fixed fallback sentence when both are empty, then a fixed re-test instruction.
            StringBuilder errorDetailBuilder = new StringBuilder();
            if (!errDesc.isEmpty()) {
                errorDetailBuilder.append(errDesc);
            }
            if (!suggestion.isEmpty()) {
                if (errorDetailBuilder.length() > 0) {
                    errorDetailBuilder.append("\n\n");
                }
                errorDetailBuilder.append(suggestion);
            }
            if (errorDetailBuilder.length() == 0) {
                errorDetailBuilder.append("\u8bbe\u5907\u68c0\u6d4b\u5f02\u5e38\u3002");
            }
            String errorDetail = errorDetailBuilder.append("\n\n\u8bf7\u91cd\u65b0\u63d2\u62d4\u5916\u63a5\u8bbe\u5907\uff0c\u63d2\u5165\u65b0\u7684\u8bd5\u7eb8\u540e\u91cd\u65b0\u68c0\u6d4b\u3002").toString();
            // The status label is updated on every call, before the duplicate check.
            statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: " + errorTitle + "\n\u8bf7\u91cd\u65b0\u63d2\u62d4\u5916\u63a5\u8bbe\u5907\uff0c\u63d2\u5165\u65b0\u7684\u8bd5\u7eb8\u540e\u91cd\u65b0\u68c0\u6d4b");
            // The key is the code, a bar and the description, such as 12|abc; the same pair again
            // returns before any dialog work.
            String errorLogKey = StringUtil.joinKeyValue(new StringBuilder().append(errCode), "|", errDesc);
            if (lastErrorKey != null && lastErrorKey.equals(errorLogKey)) {
                return;
            }
            lastErrorKey = errorLogKey;
            // Any open dialog is closed before the new one replaces the field.
            dismissAlert();
            alertDialog = AppUtils.showConfirmDialog(this, errorTitle, errorDetail, "\u77e5\u9053\u4e86", null, null, null);
            if (alertDialog != null) {
                alertDialog.setCancelable(true);
            }
        }
    }

    /**
     * Unlike general errors, repeats are suppressed by dripStopped rather than an error key,
     * though the status label is still updated each time.
     */
    public final void showDripInsufficient(String description) {
        AppLogger.warn("\u6ef4\u8840\u4e0d\u8db3: ", description, TAG);
        stripInPlace = false;
        statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: \u6ef4\u8840\u4e0d\u8db3，检测已停止\n\u8bf7\u91cd\u65b0\u63d2\u62d4\u5916\u63a5\u8bbe\u5907\uff0c插入新的试纸后重新滴血，进行重新检测");
        if (dripStopped) {
            return;
        }
        dripStopped = true;
        dismissAlert();
        alertDialog = AppUtils.showConfirmDialog(this, "\u6ef4\u8840\u4e0d\u8db3",
                "\u672c\u6b21\u68c0\u6d4b\u5df2\u505c\u6b62\uff1a\u6ef4\u8840\u91cf\u4e0d\u8db3。\n\n请重新插拔外接设备，插入新的试纸后重新滴血，进行重新检测。",
                "\u77e5\u9053\u4e86", null, null, null);
        if (alertDialog != null) {
            alertDialog.setCancelable(true);
        }
    }

    /**
     * A failure to dismiss is logged and ignored; the field is cleared in every case, so a stale
     * dialog is never reused.
     */
    /**
     * 新一轮检测开始：清除上一轮的错误记录、异常标记和弹窗
     */
    public final void resetDetection() {
        lastErrorKey = null;
        hasAbnormalResult = false;
        dismissAlert();
    }

    public final void dismissAlert() {
        if (alertDialog != null && alertDialog.isShowing()) {
            try {
                alertDialog.dismiss();
            } catch (Exception e) {
                androidx.recyclerview.widget.TextHelpers.m(e, new StringBuilder("\u5173\u95ed\u9519\u8bef\u63d0\u793a\u5931\u8d25: "), TAG);
            }
        }
        alertDialog = null;
    }

    // ==================== AI 建议 ====================

    public final void startAiAdvice() {
        // The key joins the test type, personId (empty when null) and resultValues copied into a
        // TreeMap, whose text lists entries sorted by label, so equal values give the same key
        // whatever their insertion order.
        StringBuilder keyBuilder = new StringBuilder("blood_lipid:");
        keyBuilder.append(personId == null ? "" : personId);
        keyBuilder.append(":");
        keyBuilder.append(new TreeMap(resultValues));
        String adviceKey = keyBuilder.toString();
        App app = App.getInstance();
        app.setCurrentAiAdviceKey(adviceKey);
        // The key is marked as loading before the diagnosis screen opens.
        app.setAiAdviceLoadingForKey(adviceKey, true);

        // The report goes to App and, when a record was saved here, into that record through
        // updateRecordValue.
        String reportJson = HealthScoreCalculator.toJson2(HealthScoreCalculator.buildReportFromMap("blood_lipid", "\u5168\u8840", resultValues));
        app.setCurrentAiAdviceReportJson(reportJson);

        if (recordId != null) {
            recordRepo.updateRecordValue(recordId, reportJson);
        }

        // The diagnosis screen opens on every call, even when no new request is started.
        Intent intent = new Intent(this, AiDiagnosisActivity.class);
        startActivity(intent);

        // Only the first call starts the request; fields are copied to locals and resultValues to
        // a new map, so the thread sees the values of this moment even if the activity changes
        // them later.
        if (!aiRequested) {
            aiRequested = true;
            String sId = this.sessionId;
            String pName = this.personName;
            String pGender = this.personGender;
            int pAge = this.personAge;
            double pHeight = this.personHeight;
            double pWeight = this.personWeight;
            LinkedHashMap localValues = new LinkedHashMap(resultValues);
            new Thread(new AiAdviceRunnable(this, adviceKey, sId, pGender, pAge, pHeight, pWeight, localValues, pName)).start();
        }
    }

    /**
     * 优先返回当前测试人最新的血脂记录，否则返回本次保存的记录
     */
    public final HealthTestRecord findCurrentRecord() {
        // Scans all stored records for this person with type blood_lipid and returns the first in
        // the order getAllRecords gives; with no personId or no match it falls back to the record
        // saved here, or null when none was saved.
        String currentPersonId = this.personId;
        if (currentPersonId != null) {
            com.pelverex.ai.service.HealthRecordStore store = this.recordRepo;
            ArrayList matches = new ArrayList();
            for (HealthTestRecord record : (List<HealthTestRecord>) store.getAllRecords()) {
                if (com.pelverex.ai.service.HealthRecordStore.matches(record.getPersonId(), currentPersonId)
                        && com.pelverex.ai.service.HealthRecordStore.matches(record.getTestType(), "blood_lipid")) {
                    matches.add(record);
                }
            }
            if (!matches.isEmpty()) {
                return (HealthTestRecord) matches.get(0);
            }
        }
        String currentRecordId = this.recordId;
        return currentRecordId != null ? this.recordRepo.getRecordById(currentRecordId) : null;
    }

    // ==================== 舌象拍照与识别 ====================

    public final String recognizeTongue(File imageFile) {
        try {
            // Makes a blocking HTTP call, so it must run off the main thread, as Android forbids
            // network access there; any exception, unsuccessful status or empty body yields an
            // empty string.
            String serverUrl = RemoteAiConfig.getSpring2BaseUrl() + "/api/image/recognize";
            String imageModel = RemoteAiConfig.getImageModel();
            // The media type comes from the lowercased file extension: .png and .webp are
            // recognised, anything else is sent as jpeg.
            String imageType = "jpeg";
            String fileName = imageFile.getName().toLowerCase();
            if (fileName.endsWith(".png")) imageType = "png";
            else if (fileName.endsWith(".webp")) imageType = "webp";
            MultipartBody multipartBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", imageFile.getName(),
                            RequestBody.create(MediaType.parse("image/" + imageType), imageFile))
                    .addFormDataPart("prompt",
                            "请用一两句话简要描述这张舌象照片中舌体的颜色、形态，以及舌苔的颜色、厚薄、润燥和是否有异常。只输出客观描述，不做诊断。限制50字以内。")
                    .addFormDataPart("apiKey", "YOUR_API_KEY")
                    .addFormDataPart("model", imageModel)
                    .build();
            Request request = new Request.Builder()
                    .url(serverUrl)
                    .header("X-Device-Token", App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(multipartBody)
                    .build();

            // try-with-resources closes the response whether or not a result is returned.
            try (Response response = httpClient.newCall(request).execute()) {
                String responseBody = response.body() != null ? response.body().string() : "";
                Log.d(TAG, "舌象识别响应码: " + response.code());
                Log.d(TAG, "舌象识别响应: " + responseBody);
                if (response.isSuccessful() && !responseBody.isEmpty()) {
                    return parseTongueResponse(responseBody);
                }
            }
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.u(e, new StringBuilder("\u820c\u8c61\u7167\u7247\u5206\u6790\u5931\u8d25: "), TAG, e);
        }
        return "";
    }

    public static String parseTongueResponse(String raw) {
        try {
            JSONObject root = new JSONObject(raw);
            // Two response shapes are read: an envelope with code and message, where a code other
            // than 200 yields empty and string data is returned directly; and an output array,
            // where the first message item with an output_text part supplies the text.
            if (root.has("code") && root.has("message")) {
                if (root.getInt("code") != 200) return "";
                if (root.has("data") && !root.isNull("data")) {
                    Object dataObj = root.get("data");
                    if (dataObj instanceof String) return (String) dataObj;
                }
            }
            if (root.has("output")) {
                JSONArray outputArr = root.getJSONArray("output");
                for (int i = 0; i < outputArr.length(); i++) {
                    JSONObject item = outputArr.getJSONObject(i);
                    if ("message".equals(item.optString("type", "")) && item.has("content")) {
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
            // Anything else, including an envelope whose data is not a string, returns the raw
            // body unchanged, and so does a parse failure.
            return raw;
        } catch (Exception e) {
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("\u89e3\u6790\u820c\u8c61\u8bc6\u522b\u54cd\u5e94\u5931\u8d25: "), TAG);
            return raw;
        }
    }

    /**
     * Joins person info, the formatted results and, if present, the tongue text, then one of two
     * fixed instructions; the tongue variant also requires the assessment to cite tongue findings
     * and the person's basic data.
     */
    public static String buildAiPrompt(String gender, int age, double height, double weight, LinkedHashMap results, String tongueDesc) {
        StringBuilder sb = new StringBuilder();
        sb.append("测试人信息：").append(formatPersonInfo(gender, age, height, weight));
        sb.append("。血脂检测结果（全血样本）：").append(formatResultMap(results));
        boolean hasTongue = tongueDesc != null && !tongueDesc.isEmpty();
        if (hasTongue) {
            // Descriptions over 200 characters are shortened through StringUtil.truncate with an
            // ellipsis marker; shorter ones are used as is.
            String tongueText = tongueDesc.length() > 200 ? StringUtil.truncate(0, 200, tongueDesc, "...", new StringBuilder()) : tongueDesc;
            sb.append("。舌象信息：").append(tongueText);
        }
        sb.append(hasTongue
                ? "。你是一个心血管内科医生，请根据我的身体指标、血脂（总胆固醇TC、甘油三酯TG、高密度脂蛋白HDL-C、低密度脂蛋白LDL-C）检测结果和舌象信息，分析是否健康并提供改善建议，限制字数1500。请分四段输出，每段标题单独一行，依次为：一、当前健康状态初步评估；二、潜在风险；三、改善方案；四、注意事项。正文用 - 列要点。全文不要出现井号和星号等符号。注意：「当前健康状态初步评估」中必须结合舌象信息（舌质、舌苔颜色与厚薄等）与检测结果进行综合判断，明确提及舌象表现。「当前健康状态初步评估」中还必须明确提及该测试人的身体基础信息（性别、年龄、身高、体重）。"
                : "。你是一个心血管内科医生，请根据我的身体指标、血脂（总胆固醇TC、甘油三酯TG、高密度脂蛋白HDL-C、低密度脂蛋白LDL-C）检测结果，分析是否健康并提供改善建议，限制字数1500。请分四段输出，每段标题单独一行，依次为：一、当前健康状态初步评估；二、潜在风险；三、改善方案；四、注意事项。正文用 - 列要点。全文不要出现井号和星号等符号。");
        return sb.toString();
    }

    /**
     * Shares the opening of buildAiPrompt but ends with a different fixed request and never
     * includes tongue text.
     */
    public static String buildSummaryPrompt(String gender, int age, double height, double weight, LinkedHashMap results) {
        StringBuilder sb = new StringBuilder();
        sb.append("\u6d4b\u8bd5\u4eba\u4fe1\u606f\uff1a").append(formatPersonInfo(gender, age, height, weight));
        sb.append("\u3002\u8840\u8102\u68c0\u6d4b\u7ed3\u679c\uff08\u5168\u8840\u6837\u672c\uff09\uff1a").append(formatResultMap(results));
        sb.append("\u3002\u8bf7\u5e2e\u6211\u7efc\u5408\u5206\u6790\u4ee5\u4e0a\u8840\u8102\u68c0\u6d4b\u6570\u636e\u5e76\u63d0\u4f9b\u6539\u5584\u5efa\u8bae\u3002\u8bf7\u4f7f\u7528Markdown\u683c\u5f0f\u8f93\u51fa\uff0c")
           .append("\u81f3\u5c11\u5305\u542b\u4ee5\u4e0b\u4e8c\u7ea7\u6807\u9898\uff1a## \u603b\u4f53\u8bc4\u4f30\u3001## \u6307\u6807\u5173\u8054\u5206\u6790\u3001## \u6539\u5584\u5efa\u8bae\uff0c")
           .append("\u6bcf\u4e2a\u5c0f\u8282\u7528-\u5217\u8868\u7ed9\u51fa\u8981\u70b9\u3002");
        return sb.toString();
    }

    /**
     * Each entry becomes key, separator, value, joined by the same full-width comma
     * formatPersonInfo uses; keys and values are cast to String, which holds for maps built by
     * showResults, and an empty map gives an empty string.
     */
    public static String formatResultMap(LinkedHashMap results) {
        StringBuilder sb = new StringBuilder();
        Iterator it = results.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            if (sb.length() > 0) sb.append("\uff0c");
            sb.append((String) entry.getKey());
            sb.append("\uff1a");
            sb.append((String) entry.getValue());
        }
        return sb.toString();
    }
}
