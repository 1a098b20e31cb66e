/*
 * Runs one blood ketone and uric acid test screen. It takes the selected test person from intent
 * extras, takes a tongue photo through a camera activity, turns a parsed reading map into coloured
 * result rows, saves them as a health record and hands the results to an AI advice screen. The
 * person fields, imagePath, recordId and resultValues are shared mutable state: applyTestPerson
 * and the camera callback fill the person and the photo, showResults fills resultValues and
 * recordId, and requestAiAdvice reads all of them. The expected order is person selection, then
 * startCapture and the photo, then showResults, then requestAiAdvice. recognizeImage and
 * buildAiPrompt turn the photo and the readings into text, while App holds the state shared across
 * screens: the current activity, the shared analyzer manager, and the advice key and report.
 */
package com.pelverex.ai;

import androidx.appcompat.app.BaseActivity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.gson.Gson;
import com.melnovel.melnovel.protocols.ble.BleDevice;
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

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Set;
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

import strings.StringUtil;

/**
 * All screen state lives in public fields, and the static helpers take the activity as a parameter
 * and change those fields directly.
 */
public class KetoneUricAcidActivity extends BaseActivity {

    /**
     * Resolved once when the class is loaded, so a later change in RemoteAiConfig does not reach
     * this constant; recognizeImage reads its own URL from RemoteAiConfig at call time.
     */
    public static final String baseUrl = RemoteAiConfig.getAdviceUrl();

    public TextView deviceStatusText;
    public TextView titleText;
    public TextView statusLabel;
    public LinearLayout resultContainer;
    public TextView placeholderText;
    public ImageButton startButton;
    public TextView actionText;
    /**
     * Shared through App: onCreate reuses the instance App already holds and only creates and
     * registers a new one when there is none.
     */
    public UrineAnalyzerManager urineAnalyzerManager;

    /**
     * Maps each display label to its display text for the latest results, in insertion order.
     * showResults replaces its contents, buildAiPrompt lists it in that order, and requestAiAdvice
     * both hashes it into the advice key and builds the report from it.
     */
    public final LinkedHashMap resultValues = new LinkedHashMap();
    public ActivityResultLauncher cameraLauncher;
    public ActivityResultLauncher permissionLauncher;

    public OkHttpClient httpClient;
    public HealthRecordStore recordStore;
    public TestPersonStore bleSessionManager;

    /**
     * The selected test person. A null personId means no one is selected, and startCapture then
     * refuses to go on. These fields are filled from intent extras in onCreate, replaced by
     * applyTestPerson and cleared when its photo dialog is cancelled.
     */
    public String personId = null;
    public String personName = null;
    public String personGender = null;
    public int personAge = 0;
    public double personHeight = 0;
    public double personWeight = 0;
    /**
     * Id of the record saved by showResults; requestAiAdvice writes the report into it and
     * applyTestPerson moves it to a newly chosen person.
     */
    public String recordId = null;
    /**
     * Path of the last accepted tongue photo. It is set only when the camera reports a valid
     * tongue and is reset to null whenever the person changes.
     */
    public String imagePath = null;
    /**
     * Wall-clock milliseconds at which startCapture last launched the camera.
     */
    public long captureStartTime = 0;

    /**
     * Reads the person extras with 0 as the default for numbers, so a missing age, height or
     * weight is later left out of the prompt. It then builds the stores and the HTTP client, wires
     * both launchers and the buttons, and shows a waiting message in the result area. The
     * launchers are registered here because the Activity Result API needs them registered before
     * the activity starts.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ketone_uric_acid);
        AppUtils.applyWindowInsets(this);

        // Registers this screen as App's current activity; onPause and onDestroy clear it and
        // onResume sets it again.
        App.getInstance().setCurrentActivity(this);

        personId = getIntent().getStringExtra("selectedPersonId");
        personName = getIntent().getStringExtra("selectedPersonName");
        personGender = getIntent().getStringExtra("selectedPersonGender");
        personAge = getIntent().getIntExtra("selectedPersonAge", 0);
        personHeight = getIntent().getDoubleExtra("selectedPersonHeight", 0);
        personWeight = getIntent().getDoubleExtra("selectedPersonWeight", 0);

        recordStore = new HealthRecordStore(this);
        bleSessionManager = new TestPersonStore(this);
        // The long read and write limits allow for the multipart image upload and the model reply
        // in recognizeImage, which waits synchronously on this client for up to these timeouts.
        httpClient = new OkHttpClient.Builder()
                .connectTimeout(60, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();

        deviceStatusText = findViewById(R.id.deviceStatusText);
        titleText = findViewById(R.id.titleText);
        statusLabel = findViewById(R.id.statusLabel);
        resultContainer = findViewById(R.id.resultContainer);
        placeholderText = findViewById(R.id.placeholderText);
        startButton = findViewById(R.id.startButton);
        actionText = findViewById(R.id.actionText);
        CardView testPersonSelectorCard = findViewById(R.id.testPersonSelectorCard);

        // Handles the answer to the camera permission prompt. On grant it calls startCapture
        // again, which now finds the permission and opens the camera; on denial it only shows a
        // toast.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                isGranted -> {
                    if (isGranted) {
                        startCapture(this);
                    } else {
                        Toast.makeText(this, "\u9700\u8981\u76f8\u673a\u6743\u9650\u62cd\u7167", Toast.LENGTH_SHORT).show();
                    }
                });

        cameraLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // A cancelled capture, or a result without data, is ignored and leaves
                    // imagePath unchanged.
                    if (result.getResultCode() == RESULT_OK && result.getData() != null) {
                        String path = result.getData().getStringExtra(TongueCameraActivity.EXTRA_IMAGE_PATH);
                        // A missing extra counts as not valid, so the photo is rejected unless the
                        // camera activity explicitly confirms a tongue.
                        boolean validTongue = result.getData().getBooleanExtra(TongueCameraActivity.EXTRA_IS_VALID_TONGUE, false);
                        if (path != null) {
                            // A rejected photo returns before imagePath is set, so the previous
                            // path, or null, stays in place.
                            if (!validTongue) {
                                Toast.makeText(this, "\u672a\u68c0\u6d4b\u5230\u820c\u5934\uff0c\u8bf7\u91cd\u65b0\u62cd\u6444", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            imagePath = path;
                            titleText.setText("\u5c3f\u9178/\u8840\u916e\u68c0\u6d4b - " + personName);
                            statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: \u7b49\u5f85\u6ef4\u5165\u8840\u6db2...");
                        }
                    }
                });

        // The manager is shared through App, so its connection state survives across screens; it
        // is created here only when no other screen has set one.
        urineAnalyzerManager = App.getInstance().getUrineAnalyzerManager();
        if (urineAnalyzerManager == null) {
            urineAnalyzerManager = new UrineAnalyzerManager(this);
            App.getInstance().setUrineAnalyzerManager(urineAnalyzerManager);
        }

        // The start button goes through the same person and permission checks as the permission
        // callback.
        startButton.setOnClickListener(v -> startCapture(this));
        // Sends the current resultValues to the AI screen; showResults is what makes this action
        // visible.
        actionText.setOnClickListener(v -> requestAiAdvice());

        // Replaces whatever the layout placed in the result area with a centred waiting message,
        // which stays until showResults rebuilds the rows.
        placeholderText.setVisibility(View.GONE);
        resultContainer.removeAllViews();

        TextView waitingText = new TextView(this);
        waitingText.setText("\u8bf7\u6ef4\u5165\u8840\u6db2\u81ea\u52a8\u5f00\u59cb\u68c0\u6d4b");
        waitingText.setTextColor(getColor(R.color.text_secondary));
        waitingText.setTextSize(16);
        waitingText.setGravity(android.view.Gravity.CENTER);
        waitingText.setPadding(32, 32, 32, 32);
        resultContainer.addView(waitingText);

        statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: \u7b49\u5f85\u6ef4\u5165\u8840\u6db2...");
    }

    /**
     * Static so that lambdas and the photo dialog can call it with the activity. It needs a
     * selected person. With camera permission it stamps captureStartTime and launches the tongue
     * camera for that person; without it, it requests the permission, and the permission callback
     * calls back here.
     */
    public static void startCapture(KetoneUricAcidActivity act) {
        if (act.personId == null) {
            Toast.makeText(act, "\u8bf7\u5148\u9009\u62e9\u6d4b\u8bd5\u4eba", Toast.LENGTH_SHORT).show();
            return;
        }
        if (act.checkSelfPermission(android.Manifest.permission.CAMERA)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            act.captureStartTime = System.currentTimeMillis();
            Intent intent = HexUtil.createTongueCameraIntent(act, act.personId);
            act.cameraLauncher.launch(intent);
        } else {
            act.permissionLauncher.launch(android.Manifest.permission.CAMERA);
        }
    }

    /**
     * Switches the screen to another test person. imagePath is cleared so that a photo of the
     * previous person is never attached to the next record, and an already saved record is
     * reassigned to the new person id. A tip dialog then offers a photo: confirming calls
     * startCapture, while cancelling clears every person field, leaving personId null so
     * startCapture refuses until a person is chosen again.
     */
    public static void applyTestPerson(KetoneUricAcidActivity act, TestPerson person) {
        act.personId = person.getId();
        act.personName = person.getName();
        act.personGender = person.getGender();
        act.personAge = person.getAge();
        act.personHeight = person.getHeight();
        act.personWeight = person.getWeight();
        act.imagePath = null;

        // This applies only once showResults has saved a record; before that there is nothing to
        // reassign.
        if (act.recordId != null) {
            HealthTestRecord record = act.recordStore.findById(act.recordId);
            if (record != null) {
                record.setPersonId(act.personId);
                act.recordStore.replaceRecord(record);
            }
        }
        // The tip text depends only on whether this person already has a tongue photo; both
        // branches lead to a new capture.
        boolean hasRecord = HexUtil.hasTonguePhoto(act, act.personId);
        String tipText;
        if (hasRecord) {
            tipText = "\u672c\u6b21\u68c0\u6d4b\u9700\u91cd\u65b0\u62cd\u6444\u820c\u82d4\u7167\u7247\uff0c\u4ee5\u786e\u4fddAI\u95ee\u8bca\u7ed3\u5408\u5f53\u524d\u820c\u8c61\u8fdb\u884c\u51c6\u786e\u5206\u6790\u3002";
        } else {
            tipText = "\u8bf7\u62cd\u6444\u60a8\u7684\u820c\u82d4\u7167\u7247\uff0c\u4ee5\u4fbfAI\u95ee\u8bca\u7ed3\u5408\u820c\u8c61\uff08\u820c\u8d28\u3001\u820c\u82d4\u989c\u8272\u4e0e\u539a\u8584\uff09\u8fdb\u884c\u66f4\u51c6\u786e\u7684\u5065\u5eb7\u5206\u6790\u3002"
                    + "\u5efa\u8bae\uff1a\u81ea\u7136\u5149\u4e0b\u3001\u81ea\u7136\u4f38\u51fa\u820c\u5934\u3001\u820c\u9762\u5e73\u5c55\uff0c\u907f\u514d\u521a\u8fdb\u98df\u6709\u8272\u98df\u7269\u6216\u521a\u5237\u820c\u3002";
        }
        AppUtils.showTonguePhotoDialog(act, tipText,
                () -> startCapture(act),
                () -> {
                    act.personId = null;
                    act.personName = null;
                    act.personGender = null;
                    act.personAge = 0;
                    act.personHeight = 0;
                    act.personWeight = 0;
                    act.imagePath = null;
                });
    }

    /**
     * Uploads the tongue photo as a multipart form with a fixed prompt and the configured model,
     * and returns the description text. It calls execute synchronously, so it blocks the calling
     * thread and cannot run on the main thread. Any exception, non-2xx status or empty body gives
     * an empty string, which buildAiPrompt treats as no tongue information.
     */
    public final String recognizeImage(File imageFile) {
        try {
            String url = RemoteAiConfig.getSpring2BaseUrl() + "/api/image/recognize";
            String model = RemoteAiConfig.getImageModel();
            String ext = "jpeg";
            // The media type follows the lowercased extension and defaults to jpeg: photo.PNG
            // gives image/png, while photo.jpg, or a name with no extension, gives image/jpeg.
            String lowerPath = imageFile.getName().toLowerCase();
            if (lowerPath.endsWith(".png")) ext = "png";
            else if (lowerPath.endsWith(".webp")) ext = "webp";

            RequestBody fileBody = RequestBody.create(
                    MediaType.parse("image/" + ext), imageFile);

            MultipartBody requestBody = new MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("file", imageFile.getName(), fileBody)
                    .addFormDataPart("prompt", "\u8bf7\u7528\u4e00\u4e24\u53e5\u8bdd\u7b80\u8981\u63cf\u8ff0\u8fd9\u5f20\u820c\u8c61\u7167\u7247\u4e2d\u820c\u4f53\u7684\u989c\u8272\u3001\u5f62\u6001\uff0c\u4ee5\u53ca\u820c\u82d4\u7684\u989c\u8272\u3001\u539a\u8584\u3001\u6da6\u71e5\u548c\u662f\u5426\u6709\u5f02\u5e38\u3002\u53ea\u8f93\u51fa\u5ba2\u89c2\u63cf\u8ff0\uff0c\u4e0d\u505a\u8bca\u65ad\u3002\u9650\u523650\u5b57\u4ee5\u5185\u3002")
                    .addFormDataPart("apiKey", "YOUR_API_KEY")
                    .addFormDataPart("model", model)
                    .build();

            // When there is no device token, the header is sent with an empty value rather than
            // left out.
            Request request = new Request.Builder()
                    .url(url)
                    .header("X-Device-Token", App.getInstance().getDeviceToken() != null ? App.getInstance().getDeviceToken() : "")
                    .post(requestBody)
                    .build();

            Response response = httpClient.newCall(request).execute();
            String responseBody = response.body() != null ? response.body().string() : "";

            Log.d("KetoneUricAcidActivity", "\u820c\u8c61\u8bc6\u522b\u54cd\u5e94\u7801: " + response.code());
            Log.d("KetoneUricAcidActivity", "\u820c\u8c61\u8bc6\u522b\u54cd\u5e94: " + responseBody);

            // A successful body goes through parseRecognitionResult, which can still return the
            // raw body when it finds no known text field.
            if (response.isSuccessful() && !responseBody.isEmpty()) {
                return parseRecognitionResult(responseBody);
            }
        } catch (Exception e) {
            Log.e("KetoneUricAcidActivity", "\u820c\u8c61\u7167\u7247\u5206\u6790\u5931\u8d25: " + e.getMessage(), e);
        }
        return "";
    }

    // Accepts either a {code, message, data} envelope or an "output" array of messages
    public static String parseRecognitionResult(String responseBody) {
        // Traces: {"code":200,"message":"ok","data":"text"} returns text, and
        // {"code":500,"message":"x"} returns an empty string. A 200 envelope whose data is not a
        // string falls through to the output search and, if nothing matches there, to the raw
        // body. In the output form, the first output_text of the first message item wins. Input
        // that is not JSON lands in the catch and is returned unchanged.
        try {
            JSONObject json = new JSONObject(responseBody);
            if (json.has("code") && json.has("message")) {
                int code = json.getInt("code");
                if (code == 200 && json.has("data") && !json.isNull("data")) {
                    Object dataObj = json.get("data");
                    if (dataObj instanceof String) {
                        return (String) dataObj;
                    }
                }
                // Any non-200 code ends here, even when the body also carries an output array.
                if (code != 200) {
                    return "";
                }
            }
            if (json.has("output")) {
                JSONArray output = json.getJSONArray("output");
                for (int i = 0; i < output.length(); i++) {
                    JSONObject outItem = output.getJSONObject(i);
                    if ("message".equals(outItem.optString("type", "")) && outItem.has("content")) {
                        JSONArray content = outItem.getJSONArray("content");
                        for (int j = 0; j < content.length(); j++) {
                            JSONObject contentItem = content.getJSONObject(j);
                            if ("output_text".equals(contentItem.optString("type", ""))) {
                                return contentItem.optString("text", "");
                            }
                        }
                    }
                }
            }
            // Neither shape matched, so the whole body is passed on as the description.
            return responseBody;
        } catch (Exception e) {
            Log.w("KetoneUricAcidActivity", "\u89e3\u6790\u820c\u8c61\u8bc6\u522b\u54cd\u5e94\u5931\u8d25: " + e.getMessage());
            return responseBody;
        }
    }

    /**
     * Builds one prompt string in this order: the known person details, every result entry in
     * resultValues order, the tongue description if there is one, and then the instruction text.
     * An age, height or weight of zero or less, and a null or empty gender, are skipped rather
     * than printed. It reads the activity fields directly, so it reflects the person at call time.
     */
    public final String buildAiPrompt(String imageInfo) {
        StringBuilder prompt = new StringBuilder();

        prompt.append("\u6d4b\u8bd5\u4eba\u4fe1\u606f\uff1a");
        if (personGender != null && !personGender.isEmpty()) prompt.append(personGender).append("\uff0c");
        if (personAge > 0) prompt.append(personAge).append("\u5c81\uff0c");
        if (personHeight > 0) {
            // Whole numbers are printed without a decimal part: 170.0 gives 170cm, while 170.5
            // stays 170.5cm.
            if (personHeight == Math.floor(personHeight)) {
                prompt.append((int) personHeight);
            } else {
                prompt.append(personHeight);
            }
            prompt.append("cm\uff0c");
        }
        if (personWeight > 0) {
            if (personWeight == Math.floor(personWeight)) {
                prompt.append((int) personWeight);
            } else {
                prompt.append(personWeight);
            }
            prompt.append("kg\uff0c");
        }
        prompt.append("\u3002\u8840\u916e/\u5c3f\u9178\u68c0\u6d4b\u7ed3\u679c\uff1a");
        // Each entry becomes key, separator, value, separator. The values are cast to String,
        // which matches how showResults stores them.
        for (Object k : resultValues.keySet()) {
            prompt.append(k).append("\uff1a").append((String) resultValues.get(k)).append("\uff0c");
        }
        if (imageInfo != null && !imageInfo.isEmpty()) {
            // A description longer than 200 characters is shortened by TextTruncator with a
            // trailing "..." marker; a shorter one is used as it is.
            if (imageInfo.length() > 200) {
                imageInfo = StringUtil.truncate(0, 200, imageInfo, "...", new StringBuilder());
            }
            prompt.append("\u3002\u820c\u8c61\u4fe1\u606f\uff1a").append(imageInfo);
        }
        prompt.append("\u3002\u4f60\u662f\u4e00\u4e2a\u5185\u5206\u6ccc\u79d1\u533b\u751f\uff0c\u8bf7\u6839\u636e\u6211\u7684\u8eab\u4f53\u6307\u6807\u3001\u5c3f\u9178\u68c0\u6d4b\u7ed3\u679c");
        // The same non-empty test controls both extra clauses, so the prompt only mentions tongue
        // information when it actually holds some.
        if (imageInfo != null && !imageInfo.isEmpty()) {
            prompt.append("\u548c\u820c\u8c61\u4fe1\u606f");
        }
        prompt.append("\uff0c\u5206\u6790\u662f\u5426\u5065\u5eb7\u53ca\u5982\u4f55\u6539\u5584\u3002");
        if ((imageInfo != null && !imageInfo.isEmpty())) {
            prompt.append("\u6ce8\u610f\uff1a\u603b\u4f53\u8bc4\u4f30\u4e2d\u5fc5\u987b\u7ed3\u5408\u820c\u8c61\u4fe1\u606f\uff08\u820c\u8d28\u3001\u820c\u82d4\u989c\u8272\u4e0e\u539a\u8584\u7b49\uff09\u4e0e\u68c0\u6d4b\u7ed3\u679c\u8fdb\u884c\u7efc\u5408\u5224\u65ad\uff0c\u660e\u786e\u63d0\u53ca\u820c\u8c61\u8868\u73b0\u3002");
        }
        return prompt.toString();
    }

    /**
     * Turns one parsed reading map into display rows, stores them in resultValues and saves a
     * health record. Ketone and uric acid are each looked up under several alternative keys; when
     * neither is found, every other key outside a bookkeeping list is shown raw. Null or empty
     * input returns before anything changes, so the previous results stay on screen.
     */
    public final void showResults(HashMap parsedResult) {
        if (parsedResult == null || parsedResult.isEmpty()) return;

        Log.d("KetoneUricAcidActivity", "========== \u8840\u916e/\u5c3f\u9178\u68c0\u6d4b\u7ed3\u679c ==========");
        for (String k : (Set<String>) parsedResult.keySet()) {
            Log.d("KetoneUricAcidActivity", "  [" + k + "] = " + parsedResult.get(k));
        }
        try {
            Log.d("KetoneUricAcidActivity",
                    "\u8840\u916e/\u5c3f\u9178\u68c0\u6d4b\u7ed3\u679c JSON: " + new JSONObject(parsedResult).toString(2));
        } catch (Exception e) {
            Log.w("KetoneUricAcidActivity", "JSON \u683c\u5f0f\u5316\u5931\u8d25\uff1a" + e.getMessage());
        }

        LinkedHashMap displayValues = new LinkedHashMap();
        Object ketoneObj = parsedResult.get("ketone");
        // The key fallbacks are tried in order, and the first non-null value wins.
        if (ketoneObj == null) ketoneObj = parsedResult.get("KET");
        if (ketoneObj == null) ketoneObj = parsedResult.get("\u8840\u916e");
        if (ketoneObj != null) {
            try {
                // A numeric ketone of 0.456 is displayed as 0.46 mmol/L, with its status taken
                // from the 0.5 threshold. A non-numeric value is shown as it is, with only the
                // range text.
                double ketone = Double.parseDouble(ketoneObj.toString());
                String display = String.format("%.2f mmol/L", ketone);
                String status;
                if (ketone < 0.1) {
                    status = "\u6b63\u5e38";
                } else if (ketone < 0.5) {
                    status = "\u6b63\u5e38";
                } else {
                    status = "\u504f\u9ad8";
                }
                displayValues.put("\u8840\u916e(KET)", display);
                displayValues.put("\u8840\u916e\u53c2\u8003\u8303\u56f4", "\u6b63\u5e38\uff1a<0.5 mmol/L\u3002\u5f53\u524d\u72b6\u6001\uff1a" + status);
            } catch (NumberFormatException e) {
                displayValues.put("\u8840\u916e(KET)", ketoneObj.toString());
                displayValues.put("\u8840\u916e\u53c2\u8003\u8303\u56f4", "\u6b63\u5e38\uff1a<0.5 mmol/L");
            }
        }

        Object uaObj = parsedResult.get("uricAcid");
        if (uaObj == null) uaObj = parsedResult.get("UA");
        if (uaObj == null) uaObj = parsedResult.get("\u5c3f\u9178");
        // "value" is the last fallback, so a map that holds only a generic value is treated as
        // uric acid.
        if (uaObj == null) uaObj = parsedResult.get("value");
        if (uaObj != null) {
            try {
                double uricAcid = Double.parseDouble(uaObj.toString());
                // The value is rounded to whole units for display, but the status uses the
                // unrounded number. So 420 falls in the middle band, 420.4 displays as 420 but
                // falls in the high band, and 149.6 displays as 150 but falls in the low band.
                String display = String.format("%.0f \u03bcmol/L", uricAcid);
                String status;
                if (uricAcid < 150) {
                    status = "\u504f\u4f4e";
                } else if (uricAcid <= 420) {
                    status = "\u6b63\u5e38";
                } else {
                    status = "\u504f\u9ad8";
                }
                displayValues.put("\u5c3f\u9178(UA)", display);
                displayValues.put("\u5c3f\u9178\u53c2\u8003\u8303\u56f4", "\u6b63\u5e38\uff1a150-420 \u03bcmol/L\u3002\u5f53\u524d\u72b6\u6001\uff1a" + status);
            } catch (NumberFormatException e) {
                displayValues.put("\u5c3f\u9178(UA)", uaObj.toString());
                displayValues.put("\u5c3f\u9178\u53c2\u8003\u8303\u56f4", "\u6b63\u5e38\uff1a150-420 \u03bcmol/L");
            }
        }

        // Generic fallback when neither reading was found: it copies every non-null entry except
        // the raw data, reflectance, temperature, and strip and check keys.
        if (displayValues.isEmpty()) {
            for (String k : (Set<String>) parsedResult.keySet()) {
                Object val = parsedResult.get(k);
                if (val != null && !k.equals("raw_data") && !k.equals("reflectance")
                        && !k.equals("temp") && !k.equals("code") && !k.equals("strip")
                        && !k.equals("checkCode") && !k.equals("check") && !k.equals("stripName")) {
                    displayValues.put(k, val.toString());
                }
            }
        }

        // Added after the emptiness check, so a temperature on its own never suppresses the
        // fallback. The value is read as integer tenths, so 365 gives 36.5; a non-integer such as
        // 36.5 fails parseInt and is shown unchanged.
        Object tempObj = parsedResult.get("temp");
        if (tempObj != null) {
            try {
                double temperature = Integer.parseInt(tempObj.toString()) / 10.0;
                displayValues.put("\u6e29\u5ea6", String.format("%.1f \u00b0C", temperature));
            } catch (NumberFormatException e) {
                displayValues.put("\u6e29\u5ea6", tempObj.toString());
            }
        }

        // resultValues is a LinkedHashMap, so clearing and refilling it keeps the display order
        // that buildAiPrompt later follows.
        HashMap out = resultValues;
        out.clear();
        out.putAll(displayValues);

        placeholderText.setVisibility(View.GONE);
        resultContainer.removeAllViews();

        // Rows are added in displayValues order. Each entry gets a divider; range entries become a
        // vertical block with the key above the text, and all others a horizontal row with the
        // value aligned to the end.
        for (String k : (Set<String>) displayValues.keySet()) {
            String value = (String) displayValues.get(k);
            int colorResId = R.color.text_primary;

            // The colour comes from status words found in the value. The number rows built above
            // carry no status word, so only the reference range rows turn red, orange or green.
            // Uric acid is checked after ketone, so for a key that matches both, the uric acid
            // colour wins.
            if (k.contains("\u8840\u916e") || k.contains("KET")) {
                if (value.contains("\u504f\u9ad8") || value.contains("\u9ad8")) {
                    colorResId = R.color.abnormal_red;
                } else if (value.contains("\u6b63\u5e38")) {
                    colorResId = R.color.normal_green;
                }
            }
            if (k.contains("\u5c3f\u9178") || k.contains("UA")) {
                if (value.contains("\u504f\u9ad8") || value.contains("\u9ad8")) {
                    colorResId = R.color.abnormal_red;
                } else if (value.contains("\u504f\u4f4e") || value.contains("\u4f4e")) {
                    colorResId = R.color.orange;
                } else if (value.contains("\u6b63\u5e38")) {
                    colorResId = R.color.normal_green;
                }
            }

            int color = getColor(colorResId);

            android.view.View divider = new android.view.View(this);
            divider.setBackgroundColor(getColor(R.color.divider));
            LinearLayout.LayoutParams divParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, 1);
            divParams.setMargins(0, 8, 0, 8);
            divider.setLayoutParams(divParams);
            resultContainer.addView(divider);

            if (k.contains("\u53c2\u8003\u8303\u56f4")) {
                LinearLayout rangeRow = new LinearLayout(this);
                rangeRow.setOrientation(LinearLayout.VERTICAL);
                rangeRow.setPadding(0, 16, 0, 16);
                rangeRow.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView keyText = new TextView(this);
                keyText.setText(k);
                keyText.setTextColor(getColor(R.color.text_primary));
                keyText.setTextSize(16);
                keyText.setGravity(android.view.Gravity.START);

                TextView valText = new TextView(this);
                valText.setText(value);
                valText.setTextColor(color);
                valText.setTextSize(14);
                valText.setGravity(android.view.Gravity.START);
                valText.setPadding(0, 8, 0, 0);

                rangeRow.addView(keyText);
                rangeRow.addView(valText);
                resultContainer.addView(rangeRow);
            } else {
                LinearLayout row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                row.setPadding(0, 16, 0, 16);
                row.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));

                TextView keyText = new TextView(this);
                keyText.setText(k);
                keyText.setTextColor(getColor(R.color.text_primary));
                keyText.setTextSize(16);
                keyText.setLayoutParams(new LinearLayout.LayoutParams(
                        0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
                keyText.setGravity(android.view.Gravity.START);

                TextView valText = new TextView(this);
                valText.setText(value);
                valText.setTextColor(color);
                valText.setTextSize(16);
                valText.setLayoutParams(new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                valText.setGravity(android.view.Gravity.END);

                row.addView(keyText);
                row.addView(valText);
                resultContainer.addView(row);
            }
        }

        // The AI action becomes available only once results exist.
        actionText.setVisibility(View.VISIBLE);
        statusLabel.setText("\u68c0\u6d4b\u72b6\u6001: \u68c0\u6d4b\u5b8c\u6210");

        // out is empty here only when every parsed key was filtered out; nothing is saved then,
        // and recordId keeps its previous value.
        if (!out.isEmpty()) {
            try {
                HealthTestRecord record = new HealthTestRecord();
                record.setId(UUID.randomUUID().toString());
                record.setPersonId(personId);
                record.setTestType("ketone_uric_acid");
                record.setTestTypeName("\u5c3f\u9178/\u8840\u916e");
                record.setTestTime(System.currentTimeMillis());
                record.setResultsJson(new Gson().toJson(out));
                // The tongue photo path is stored in the facePhotoPath field, but only when a
                // photo was accepted.
                if (imagePath != null && !imagePath.isEmpty()) {
                    record.setFacePhotoPath(imagePath);
                }
                // The returned id is kept for requestAiAdvice and applyTestPerson. A failed save
                // is only logged and leaves recordId unchanged.
                recordId = recordStore.upsertAndGetId(record);
            } catch (Exception e) {
                Log.e("KetoneUricAcidActivity", "\u4fdd\u5b58\u68c0\u6d4b\u8bb0\u5f55\u5931\u8d25", e);
            }
        }
    }

    /**
     * Publishes the advice request through App, opens the AI screen and then runs the work on a
     * background thread. The key joins personId, or an empty string when there is none, with
     * resultValues sorted by a TreeMap, giving for example ketone_uric_acid:p1:{...}. The same
     * person and readings therefore give the same key whatever the insertion order. Loading is
     * flagged for that key before the screen is started.
     */
    public final void requestAiAdvice() {
        String key = "ketone_uric_acid:" + (personId != null ? personId : "") + ":" + new TreeMap(resultValues).toString();
        App app = App.getInstance();
        app.setCurrentAiAdviceKey(key);
        app.setAiAdviceLoadingForKey(key, true);
        String reportJson = HealthScoreCalculator.toJson2(
                HealthScoreCalculator.buildReportFromMap("ketone_uric_acid", null, resultValues));
        app.setCurrentAiAdviceReportJson(reportJson);
        // Writes the report JSON into the record that showResults saved, found by recordId.
        recordStore.updateRecordValue(recordId, reportJson);
        Intent aiIntent = new Intent(this, AiDiagnosisActivity.class);
        startActivity(aiIntent);
        // The person and photo fields are copied into locals before the thread starts, so a later
        // applyTestPerson or dialog cancel does not change what the background task receives.
        String capturedImagePath = imagePath;
        String capturedPersonName = personName;
        String capturedPersonGender = personGender;
        int capturedPersonAge = personAge;
        double capturedPersonHeight = personHeight;
        double capturedPersonWeight = personWeight;
        new Thread(new AiAdviceTask2(this, key, capturedImagePath, capturedPersonName, capturedPersonGender, capturedPersonAge, capturedPersonHeight, capturedPersonWeight, 2)).start();
    }

    /**
     * Refreshes the device banner every time the screen returns to the front, and registers the
     * activity again. A connected manager with no device object still shows as connected, with
     * Y911 as the model text.
     */
    @Override
    public final void onResume() {
        super.onResume();
        App.getInstance().setCurrentActivity(this);
        if (deviceStatusText != null && urineAnalyzerManager != null && urineAnalyzerManager.isConnected()) {
            BleDevice device = urineAnalyzerManager.device;
            String modelName = device != null ? getDeviceModelSafe(device) : "Y911";
            deviceStatusText.setText("\u8bbe\u5907\u72b6\u6001: \u5df2\u8fde\u63a5 (" + modelName + ")");
            deviceStatusText.setBackgroundColor(Color.parseColor("#2E7D32"));
        } else if (deviceStatusText != null) {
            deviceStatusText.setText("\u8bbe\u5907\u72b6\u6001: \u672a\u8fde\u63a5");
            deviceStatusText.setBackgroundColor(Color.parseColor("#D32F2F"));
        }
    }

    /**
     * Any exception from getModel, and a null device, give "Unknown" instead of reaching onResume.
     */
    private String getDeviceModelSafe(BleDevice device) {
        try {
            return device != null ? device.getModel() : "Unknown";
        } catch (Exception e) {
            return "Unknown";
        }
    }

    /**
     * Releases App's current-activity reference while the screen is not in front.
     */
    @Override
    public final void onPause() {
        super.onPause();
        App.getInstance().clearCurrentActivity();
    }

    /**
     * Also clears App's current activity on destruction; after onPause this repeats the same call.
     */
    @Override
    public final void onDestroy() {
        super.onDestroy();
        App.getInstance().clearCurrentActivity();
    }
}
