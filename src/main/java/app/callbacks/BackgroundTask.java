/*
 * Packs many unrelated jobs into one Runnable, with the mode fixed at construction choosing the
 * job when run is called. Most modes forward to a static helper elsewhere, such as hiding badges,
 * sending the next queued BLE command or asking the humidifier handler for its status. Mode 14 is
 * the largest: it downloads a JSON AI configuration, copies the recognised keys into
 * RemoteAiConfig's in-memory cache and its SharedPreferences, and logs the values now in effect.
 * Modes that need the current activity, file fragment or device handler fetch it from
 * App.getInstance() when run executes, not at construction.
 */
package app.callbacks;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.recyclerview.widget.RecyclerView;

import app.audio.ui.FileFragment;

import com.kangyun.camera.ui.activity.KangYunUI;
import com.pelverex.ai.AlbumActivity;
import com.pelverex.ai.BloodLipidActivity;
import com.pelverex.ai.BloodLipidRunnable;
import com.pelverex.ai.BloodPressureRunnable2;
import com.pelverex.ai.BloodPressureMelnovelActivity;
import com.pelverex.ai.BloodSugarActivity;
import com.pelverex.ai.BloodSugarTask;
import com.pelverex.ai.BucketActivity;
import com.pelverex.ai.HealthDetectorActivity;
import com.pelverex.ai.KetoneUricAcidActivity;
import com.pelverex.ai.KetoneUricAcidTask;
import com.pelverex.ai.LoginActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.UrineAnalyzerActivity;
import com.pelverex.ai.UrineAnalyzerRunnable;
import com.pelverex.ai.WriteReviewActivity;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.BadgeManager;
import com.pelverex.ai.service.BleCommandSender;
import com.pelverex.ai.service.HumidifierGattHandler;
import com.pelverex.ai.service.LiveStreamLogger;
import com.pelverex.ai.util.RemoteAiConfig;
import com.pelverex.ai.util.VoiceInputHelper;

import device.ble2.BleScanner;

import android.support.v4.media.session.b_2;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public final class BackgroundTask implements Runnable {
    /**
     * Selects the job in run; modes outside 0 to 18 go to the default branch.
     */
    public final int mode;

    public BackgroundTask(int mode) {
        this.mode = mode;
    }

    /**
     * The activity argument is not stored, so this behaves like the single-argument constructor.
     */
    public BackgroundTask(HealthDetectorActivity activity, int mode) {
        this.mode = mode;
    }

    private final void noOp() {}

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                boolean enabled = KangYunUI.enabled;
                String result;
                // Poll every 5 seconds until a value is available
                do {
                    // The sleep follows every call, including the one that returns non-null, so
                    // this always blocks for at least five seconds. An interrupt is swallowed and
                    // polling goes on, so this mode must not run on the UI thread.
                    result = b_2.getToken();
                    try {
                        Thread.sleep(5000L);
                    }
                    catch (InterruptedException unused) {}
                } while (result == null);
                return;
            }
            case 1: {
                int index = AlbumActivity.DEFAULT_INDEX;
                FileFragment fileFragment = App.getInstance().getActiveFileFragment();
                // Does nothing unless a file fragment is active, still has a context and lists at
                // least one file.
                if (fileFragment != null && fileFragment.getContext() != null && !fileFragment.files.isEmpty()) {
                    boolean wasSelectionMode = fileFragment.selectionMode;
                    // Toggles selection mode, and the branches below test the old value. Entering
                    // selection mode clears any pending selection and refreshes the adapter.
                    // Leaving it applies a pending selection if there is one; otherwise it just
                    // refreshes.
                    fileFragment.selectionMode = !wasSelectionMode;
                    if (!wasSelectionMode) {
                        fileFragment.pendingSelection = null;
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = fileFragment.adapter;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (fileFragment.pendingSelection != null) {
                        fileFragment.applySelection();
                    } else {
                        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = fileFragment.adapter;
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return;
            }
            case 2: {
                int value = BucketActivity.DEFAULT_VALUE;
                HumidifierGattHandler humidifierGattHandler = App.getInstance().getHumidifierDeviceManager();
                // Skips the status request when App has no humidifier handler.
                if (humidifierGattHandler != null) {
                    humidifierGattHandler.requestStatus();
                }
                return;
            }
            case 3: {
                int state = HealthDetectorActivity.DEFAULT_STATE;
                // Posts a runnable with a fixed mode onto the UI thread of whichever measurement
                // screen is current. Any other activity leaves this a no-op, and the instanceof
                // tests also reject null.
                Activity activity = App.getInstance().getCurrentActivity();
                if (activity instanceof BloodSugarActivity) {
                    BloodSugarActivity activity2 = (BloodSugarActivity)activity;
                    activity2.getClass();
                    activity2.runOnUiThread(new BloodSugarTask(activity2, 6));
                } else if (activity instanceof UrineAnalyzerActivity) {
                    UrineAnalyzerActivity activity2 = (UrineAnalyzerActivity)activity;
                    activity2.getClass();
                    activity2.runOnUiThread(new UrineAnalyzerRunnable(activity2, 10));
                } else if (activity instanceof KetoneUricAcidActivity) {
                    KetoneUricAcidActivity activity2 = (KetoneUricAcidActivity)activity;
                    activity2.getClass();
                    activity2.runOnUiThread(new KetoneUricAcidTask(activity2, 6));
                } else if (activity instanceof BloodPressureMelnovelActivity) {
                    BloodPressureMelnovelActivity activity2 = (BloodPressureMelnovelActivity)activity;
                    activity2.getClass();
                    activity2.runOnUiThread(new BloodPressureRunnable2(activity2, 8));
                } else if (activity instanceof BloodLipidActivity) {
                    BloodLipidActivity activity2 = (BloodLipidActivity)activity;
                    activity2.getClass();
                    activity2.runOnUiThread(new BloodLipidRunnable(activity2, 3));
                }
                return;
            }
            case 4: {
                int state = HealthDetectorActivity.DEFAULT_STATE;
                return;
            }
            case 5:
            case 6: {
                // Modes 5 and 6 run the same body: a call to getAppDeviceId whose return value is
                // not kept.
                int loginMode = LoginActivity.DEFAULT_MODE;
                App.getInstance().getAppDeviceId();
                return;
            }
            case 7: {
                MainActivity.invokeReconnectWebSocketAfterDelay();
                return;
            }
            case 8: {
                MainActivity.runSaveImageRecognitionResult();
                return;
            }
            case 9: {
                return;
            }
            case 10: {
                String[] strings = WriteReviewActivity.RATING_LABELS;
                return;
            }
            case 11: {
                BadgeManager.hideAllBadges();
                return;
            }
            case 12: {
                SimpleDateFormat simpleDateFormat = LiveStreamLogger.dayFormat;
                return;
            }
            case 13: {
                BleCommandSender.sendNext();
                return;
            }
            case 14: {
                // Download the remote AI configuration and cache the recognised fields
                String string2;
                // Declared outside the try so the finally block can disconnect it whether the
                // request succeeded, got a non-200 status or threw.
                HttpURLConnection connection = null;
                try {
                    URL url = new URL("https://www.vendor.example/jy/app-ai-config.txt");
                    connection = (HttpURLConnection)url.openConnection();
                    connection.setRequestMethod("GET");
                    // Five-second connect and read limits stop a stalled server from holding this
                    // thread indefinitely. A timeout surfaces as an exception and is logged below
                    // like any other failure.
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    connection.setInstanceFollowRedirects(true);
                    // Any status other than 200, including other 2xx codes, is treated as no data.
                    int code = connection.getResponseCode();
                    if (code == 200) {
                        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                        byte[] bytes = new byte[1024];
                        try (InputStream inputStream = connection.getInputStream()) {
                            // The status variable is reused as the byte count; the loop ends at
                            // end of stream, when read returns -1.
                            while ((code = inputStream.read(bytes)) > 0) {
                                byteArrayOutputStream.write(bytes, 0, code);
                            }
                        }
                        // The body is decoded as UTF-8 only once it is fully buffered, so
                        // multi-byte characters split across 1024-byte reads stay intact.
                        string2 = new String(byteArrayOutputStream.toByteArray(), StandardCharsets.UTF_8);
                    } else {
                        Log.w("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u8fd4\u56de\u975e 200: " + code + " - " + "https://www.vendor.example/jy/app-ai-config.txt");
                        string2 = null;
                    }
                } catch (Exception ex) {
                    Log.w("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u8bf7\u6c42\u5931\u8d25: https://www.vendor.example/jy/app-ai-config.txt - " + ex);
                    string2 = null;
                } finally {
                    if (connection != null) {
                        connection.disconnect();
                    }
                }
                Map<String, String> values = null;
                if (string2 != null) {
                    String text = string2.trim();
                    // Strips a leading U+FEFF byte order mark, then trims again. trim() keeps that
                    // mark because it only removes characters at or below U+0020.
                    if (!text.isEmpty() && text.charAt(0) == '\ufeff') {
                        text = text.substring(1).trim();
                    }
                    // Only text starting with an opening brace is parsed. Anything else, such as
                    // an HTML error page, is logged in truncated form and ignored.
                    if (!text.isEmpty() && text.startsWith("{")) {
                        try {
                            JSONObject jSONObject = new JSONObject(text);
                            // Collects flattened keys: putTrimmedOptString stores each known section field
                            // under a prefixed name, so base_url inside ark becomes ark_base_url,
                            // while image_model inside spring2 keeps its own name. Missing
                            // sections are skipped because optJSONObject returns null for them.
                            HashMap hashMap = new HashMap();
                            JSONObject optJSONObject = jSONObject.optJSONObject("ark");
                            if (optJSONObject != null) {
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject, "base_url", "ark_base_url");
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject, "text_endpoint", "ark_text_endpoint");
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject, "text_model", "ark_text_model");
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject, "visual_model", "ark_visual_model");
                            }
                            JSONObject optJSONObject2 = jSONObject.optJSONObject("spring2");
                            if (optJSONObject2 != null) {
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject2, "base_url", "spring2_base_url");
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject2, "image_model", "image_model");
                            }
                            JSONObject optJSONObject3 = jSONObject.optJSONObject("lowcode");
                            if (optJSONObject3 != null) {
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject3, "ai_advice_url", "lowcode_ai_advice_url");
                            }
                            JSONObject optJSONObject4 = jSONObject.optJSONObject("transcribe");
                            if (optJSONObject4 != null) {
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject4, "base_url", "transcribe_base_url");
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject4, "model", "transcribe_model");
                            }
                            JSONObject optJSONObject5 = jSONObject.optJSONObject("azure");
                            if (optJSONObject5 != null) {
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject5, "region", "azure_region");
                                RemoteAiConfig.putTrimmedOptString(hashMap, optJSONObject5, "endpoint", "azure_endpoint");
                            }
                            // A JSON object with none of the recognised fields counts as a
                            // failure, so such a download never overwrites the cache.
                            if (hashMap.isEmpty()) {
                                Log.w("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u91cc\u6ca1\u6709\u53ef\u8bc6\u522b\u5b57\u6bb5");
                            } else {
                                values = hashMap;
                            }
                        } catch (Exception e) {
                            Log.w("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u89e3\u6790\u5931\u8d25: " + e.getMessage() + "\uff0c\u539f\u6587=" + RemoteAiConfig.truncateForLog(text));
                        }
                    } else {
                        Log.w("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u5185\u5bb9\u4e0d\u662f JSON: " + RemoteAiConfig.truncateForLog(text));
                    }
                }
                // Nothing is written when no usable values arrived; the log shows which cached or
                // default values stay in effect.
                if (values == null) {
                    Log.w("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u6ca1\u62ff\u5230\u6709\u6548\u503c\uff0c\u4f7f\u7528\u7f13\u5b58/\u9ed8\u8ba4\u503c\uff1a text_endpoint=" + RemoteAiConfig.getArkTextEndpoint() + ", visual_model=" + RemoteAiConfig.getConfig("ark_visual_model", "doubao-seed-2-0-mini-260428") + ", spring2=" + RemoteAiConfig.getSpring2BaseUrl());
                } else {
                    // Each key goes to both the in-memory cache and the remote_ai_config
                    // preferences file. Keys missing from this download are not touched, so they
                    // keep their earlier values.
                    SharedPreferences sharedPreferences = RemoteAiConfig.appContext.getApplicationContext().getSharedPreferences("remote_ai_config", 0);
                    SharedPreferences.Editor edit = sharedPreferences.edit();
                    for (Map.Entry<String, String> entry : values.entrySet()) {
                        RemoteAiConfig.cache.put(entry.getKey(), entry.getValue());
                        edit.putString(entry.getKey(), entry.getValue());
                    }
                    // apply() writes the preferences asynchronously, so this thread does not block
                    // on disk I/O.
                    edit.apply();
                    Log.i("RemoteAiConfig", "\u8fdc\u7a0bAI\u914d\u7f6e\u5df2\u66f4\u65b0: text_endpoint=" + RemoteAiConfig.getArkTextEndpoint() + ", text_model=" + RemoteAiConfig.getConfig("ark_text_model", "doubao-seed-2-0-mini-260428") + ", visual_model=" + RemoteAiConfig.getConfig("ark_visual_model", "doubao-seed-2-0-mini-260428") + ", spring2=" + RemoteAiConfig.getSpring2BaseUrl() + ", image_model=" + RemoteAiConfig.getImageModel() + ", transcribe_model=" + RemoteAiConfig.getConfig("transcribe_model", "qwen-plus") + ", azure_region=" + RemoteAiConfig.getConfig("azure_region", "chinanorth3"));
                }
                return;
            }
            case 15: {
                // Finishes voice input with the pending text when it is non-empty; null or empty
                // text ends with a fixed retry prompt instead.
                String str = VoiceInputHelper.pendingText;
                if (!TextUtils.isEmpty(str)) {
                    VoiceInputHelper.finishWithText(str);
                    return;
                }
                VoiceInputHelper.finishWithMessage("\u6ca1\u542c\u6e05\uff0c\u518d\u6309\u4e00\u6b21\u8bd5\u8bd5");
                return;
            }
            case 16: {
                Log.i("BLEAudioFragment", "\u84dd\u7259\u5df2\u8fde\u63a5");
                return;
            }
            case 17: {
                Log.d("VLCVideoFragment", "\u5728UI\u7ebf\u7a0b\u4e2d\u66f4\u65b0\u9884\u89c8\u72b6\u6001");
                Log.d("VLCVideoFragment", "VLC\u89c6\u9891\u9884\u89c8\u63a7\u5236\u7ed3\u679c: true");
                return;
            }
            case 18: {
                Log.d("VideoFragment", "aaa\u89c6\u9891\u9884\u89c8\u63a7\u5236\u7ed3\u679c: true");
                return;
            }
            default: {
                // Any other mode only reads BleScanner.instance and does nothing with it.
                BleScanner bleScanner = BleScanner.instance;
            }
        }
    }
}
