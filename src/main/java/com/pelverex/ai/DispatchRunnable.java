/*
 * Runs one of many short deferred actions, each picked by an integer kind code and fed up to three
 * untyped references (a target and two arguments). Callers build an instance with the kind and its
 * objects and hand it to a thread, handler or view post; run() then switches on the kind, casts
 * the references to the types that case expects, and either updates an activity's views and state,
 * delegates to a static helper, or does blocking work such as HTTP polling, TTS playback or PCM
 * streaming. The only state shared across cases is the four final fields. Each instance does
 * exactly one job and keeps no state between runs.
 */
package com.pelverex.ai;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.microsoft.cognitiveservices.speech.SpeechConfig;
import com.microsoft.cognitiveservices.speech.SpeechRecognizer;
import com.microsoft.cognitiveservices.speech.audio.AudioConfig;
import com.pelverex.ai.model.CarouselMediaItem;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.AiAdviceSpeechHelper;
import com.pelverex.ai.service.AiChatClient;
import com.pelverex.ai.service.AudioPlayer;
import com.pelverex.ai.service.BleConnectionManager;
import com.pelverex.ai.service.ChatHistoryCallback;
import com.pelverex.ai.service.ConnLogUploader;
import com.pelverex.ai.service.FileUploader;
import com.pelverex.ai.service.HexUtil;
import com.pelverex.ai.service.KefuHistoryStore;
import com.pelverex.ai.service.PlaybackCallback;
import com.pelverex.ai.service.PlaybackCompletionListener2;
import com.pelverex.ai.service.PlaybackErrorListener2;
import com.pelverex.ai.service.PlaybackStateRunnable;
import com.pelverex.ai.service.RecorderDeviceManager;
import com.pelverex.ai.service.VoiceResultListener;
import com.pelverex.ai.util.AppUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import app.adapter.ChatAdapter;
import audio.WavHeader;
import app.dispatch.TaskDispatcher;
import sytafen.retrofit2.MultiCallbackHolder;
import com.pelverex.ai.LogHelper;
import okhttp3.Request;
import app.dispatch2.MessageTask;

import androidx.recyclerview.widget.StringUtils;


public final class DispatchRunnable implements Runnable {
    /**
     * Selects the branch of run(); kinds 0 to 28 have their own case and every other value falls
     * through to the chat-history error case.
     */
    public final int kind;
    /**
     * Main object the chosen case acts on; its runtime type must match the cast in that case, or
     * run() throws ClassCastException.
     */
    public final Object target;
    /**
     * First payload, whose meaning and type depend on kind (for example a task id, a byte array or
     * a File).
     */
    public final Object arg1;
    /**
     * Second payload, also typed by kind (for example a listener, a dialog or a WavHeader).
     */
    public final Object arg2;

    /**
     * General constructor; nothing is checked here, so a wrong kind and argument pairing only
     * shows up when run() casts.
     */
    public DispatchRunnable(int kind, Object target, Object arg1, Object arg2) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    /**
     * Builds the kind-10 delete confirmation for the recorder screen: arg1 is the raw file info
     * that is only logged, arg2 is the file name that is deleted, and the int argument is ignored.
     */
    public DispatchRunnable(RecorderActivity target, String arg1, String arg2, int unused) {
        this.kind = 10;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
    }

    // Fetches the combined transcription and summary of a task and reports the outcome to the listener
    private final void pollCombinedResult() {
        // For kind 27, arg1 holds the task id, arg2 the listener that receives every outcome, and
        // target the FileUploader that supplies the base URL, token, HTTP client and Gson.
        String str = (String) this.arg1;
        VoiceResultListener voiceResultListener = (VoiceResultListener) this.arg2;
        FileUploader fileUploader = (FileUploader) this.target;
        String str2 = fileUploader.deviceToken;
        // The nested try blocks split failures: IOException from the call or body read gets a
        // network prefix, while anything else, such as a parse or cast error, reaches the outer
        // catch with the generic prefix. Either way the listener gets an error text through
        // onPartialText.
        try {
            try {
                String str3 = fileUploader.baseUrl + "/api/task/" + str + "/combined-result";
                Log.i("FileUploader", "获取转写和摘要结果 - 请求URL: " + str3);
                Log.i("FileUploader", "获取转写和摘要结果 - 请求参数: taskId=" + str);
                // Only whether a token exists is logged; the token value itself is masked.
                Log.i("FileUploader", "获取转写和摘要结果 - 设备Token: " + (str2 == null ? "null" : "***"));
                // The request runs synchronously with execute(), so this method blocks its thread
                // until the server answers or the client gives up.
                okhttp3.Response execute = fileUploader.httpClient.newCall(new Request.Builder().url(str3).header("X-Device-Token", str2).get().build()).execute();
                // A missing body is treated as an empty string, so the later isEmpty check and the
                // parsing work without null checks.
                String string = execute.body() != null ? execute.body().string() : "";
                int code = execute.code();
                Log.i("FileUploader", "获取转写和摘要结果 - 响应状态码: " + code);
                Log.i("FileUploader", "获取转写和摘要结果 - 响应体: " + string);
                Gson gson = fileUploader.gson;
                // On HTTP 2xx the JSON "code" field decides the outcome, not the HTTP status.
                if (execute.isSuccessful()) {
                    JsonObject jsonObject = gson.fromJson(string, JsonObject.class);
                    FileUploader.logCombinedResult(jsonObject, code, string);
                    // A body that parses to null, or that has no "code" field, is reported as a
                    // format error and stops polling.
                    if (jsonObject == null || !jsonObject.has("code")) {
                        voiceResultListener.onPartialText("响应格式错误");
                        return;
                    }
                    int asInt = jsonObject.get("code").getAsInt();
                    // Code 200 means the transcript and summary are ready; the parsed result goes
                    // to onResultData together with the task id.
                    if (asInt == 200) {
                        Log.i("FileUploader", "转写和摘要结果获取成功");
                        voiceResultListener.onResultData(fileUploader.parseTranscriptResult(string, str));
                        return;
                    }
                    // Codes 10005 and 10043 mean the audio link is invalid; the task id taken from
                    // the response goes to onFinalText so the caller can retry with that new id.
                    if (asInt == 10005 || asInt == 10043) {
                        Log.i("FileUploader", "音频链接无效(错误码: " + asInt + ")，改用新TaskId重试");
                        voiceResultListener.onFinalText(FileUploader.extractTaskId(jsonObject));
                        return;
                    }
                    // Codes 202 and 10035 mean the task is still running; the unchanged task id
                    // goes to onRecognitionError, which here signals "poll again" rather than a
                    // failure.
                    if (asInt == 202 || asInt == 10035) {
                        Log.i("FileUploader", "任务处理中(错误码: " + asInt + ")，继续轮询");
                        voiceResultListener.onRecognitionError(str);
                        return;
                    }
                    // A server message that AppUtils.isBusyMessage accepts is also treated as
                    // "still running", so the same retry path is used.
                    if (jsonObject.has("message") && AppUtils.isBusyMessage(jsonObject.get("message").getAsString())) {
                        voiceResultListener.onRecognitionError(str);
                        return;
                    }
                    // Any other code becomes a final error text; for example code 500 with message
                    // "bad" gives "获取转写和摘要结果失败，错误码: 500, 错误信息: bad".
                    String str4 = "获取转写和摘要结果失败，错误码: " + asInt;
                    if (jsonObject.has("message")) {
                        str4 = str4 + ", 错误信息: " + jsonObject.get("message").getAsString();
                    }
                    Log.w("FileUploader", str4);
                    voiceResultListener.onPartialText(str4);
                    return;
                }
                // A non-2xx response is parsed on a best-effort basis: an empty body is only
                // logged, and a body that fails to parse leaves num and asString null, so the text
                // keeps just the status code.
                String str5 = "请求失败，状态码: " + code;
                Integer num = null;
                String asString = null;
                if (string.isEmpty()) {
                    FileUploader.logCombinedResult(null, code, string);
                } else {
                    try {
                        JsonObject jsonObject2 = gson.fromJson(string, JsonObject.class);
                        FileUploader.logCombinedResult(jsonObject2, code, string);
                        // num stays null when "code" is missing or JSON null, so a non-2xx reply
                        // with no usable code never counts as "still processing".
                        num = (jsonObject2 == null || !jsonObject2.has("code") || jsonObject2.get("code").isJsonNull()) ? null : Integer.valueOf(jsonObject2.get("code").getAsInt());
                        if (jsonObject2 != null && jsonObject2.has("message")) {
                            asString = jsonObject2.get("message").getAsString();
                            str5 = str5 + ", 错误信息: " + asString;
                        }
                    } catch (Exception unused) {
                    }
                }
                // Even on an HTTP error status, a body code of 202 or 10035 keeps polling; for
                // example HTTP 503 with {"code":10035} calls onRecognitionError with the task id.
                if (num != null) {
                    int intValue = num.intValue();
                    if (intValue == 202 || intValue == 10035) {
                        voiceResultListener.onRecognitionError(str);
                        return;
                    }
                }
                // asString may still be null here when the body had no message, so isBusyMessage
                // is called with null in that case.
                if (AppUtils.isBusyMessage(asString)) {
                    voiceResultListener.onRecognitionError(str);
                } else {
                    voiceResultListener.onPartialText(str5);
                }
            } catch (IOException e) {
                String str6 = "网络请求失败: " + e.getMessage();
                Log.e("FileUploader", str6);
                voiceResultListener.onPartialText(str6);
            }
        } catch (Exception e2) {
            String str7 = "获取转写和摘要结果失败: " + e2.getMessage();
            Log.e("FileUploader", str7);
            voiceResultListener.onPartialText(str7);
        }
    }

    /**
     * Dispatches on kind; each case casts target, arg1 and arg2 to its own types and returns, so
     * no case falls into the next.
     */
    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kind 0 hands the device in arg2 and the BLE manager in arg1 to the
                // screen-earphone handshake of the callback's activity.
                DeviceSelectCallback deviceSelectCallback = (DeviceSelectCallback) this.target;
                deviceSelectCallback.activity.startScreenEarphoneHandshake((BleConnectionManager) this.arg1, (BluetoothDevice) this.arg2);
                return;
            case 1:
                MultiCallbackHolder multiCallbackHolder = (MultiCallbackHolder) this.target;
                DeviceSelectActivity deviceSelectActivity = (DeviceSelectActivity) multiCallbackHolder.c;
                // Kind 1 tells the user the control channel is up before starting the audio
                // connection step for the address in arg1 and the device in arg2.
                Toast.makeText(deviceSelectActivity, "控制通道已连接，正在连接音频", Toast.LENGTH_SHORT).show();
                deviceSelectActivity.startScreenEarphoneClassicFlow((String) this.arg1, (BluetoothDevice) this.arg2);
                return;
            case 2:
                // Kind 2 runs the command in arg1 and turns any exception into a toast, so a
                // failed send does not end this runnable early.
                Runnable runnable = (Runnable) this.arg1;
                EyeMassagerActivity eyeMassagerActivity = (EyeMassagerActivity) this.target;
                try {
                    runnable.run();
                } catch (Exception e) {
                    eyeMassagerActivity.showToast("命令发送失败: " + e.getMessage());
                }
                // The pending entry keyed by arg2 is removed whether the command succeeded or
                // failed, so the same key can be scheduled again.
                eyeMassagerActivity.pendingTasks.remove((String) this.arg2);
                return;
            case 3:
                KetoneUricAcidActivity ketoneUricAcidActivity = (KetoneUricAcidActivity) this.target;
                // The view is touched only while the activity is alive, because this may run after
                // the screen was closed.
                if (!ketoneUricAcidActivity.isFinishing() && !ketoneUricAcidActivity.isDestroyed()) {
                    // Joins the two non-empty parts with " - ": ("检测中", "50%") gives "检测中 - 50%",
                    // and ("", "50%") gives "50%". Both arguments must be non-null, and when both
                    // are empty the label is left unchanged.
                    StringBuilder v = new StringBuilder();
                    String str2 = (String) this.arg1;
                    if (!str2.isEmpty()) {
                        v.append(str2);
                    }
                    String str3 = (String) this.arg2;
                    if (!str3.isEmpty()) {
                        if (v.length() > 0) {
                            v.append(" - ");
                        }
                        v.append(str3);
                    }
                    if (v.length() > 0) {
                        ketoneUricAcidActivity.statusLabel.setText("检测状态: " + v.toString());
                        return;
                    }
                    return;
                }
                return;
            case 4:
                // Kind 4 forwards two strings to MainActivity's result handler, and kind 5
                // forwards a string and a Marker to the async Wi-Fi check.
                MainActivity.handleResult((MainActivity) this.target, (String) this.arg1, (String) this.arg2);
                return;
            case 5:
                MainActivity.invokeValidateDeviceWifiConnectionAsync((MainActivity) this.target, (String) this.arg1, (Marker) this.arg2);
                return;
            case 6:
                MapGeocodeResultListener mapGeocodeResultListener = (MapGeocodeResultListener) this.target;
                MapLocationActivity mapLocationActivity = mapGeocodeResultListener.activity;
                TextView textView = mapLocationActivity.addressText;
                String str4 = (String) this.arg1;
                // A null address falls back to a default label; the detail string below is checked
                // only for emptiness, so it must not be null.
                if (str4 == null) {
                    str4 = "未知地址";
                }
                textView.setText(str4);
                TextView textView2 = mapLocationActivity.detailText;
                String str5 = (String) this.arg2;
                if (str5.isEmpty()) {
                    str5 = "详细地址";
                }
                textView2.setText(str5);
                return;
            case 7:
                MatchesActivity matchesActivity = (MatchesActivity) this.target;
                // The searching flag is cleared and the matching dialog dismissed before the
                // lifecycle check, so state is reset even when no result dialog can be shown.
                matchesActivity.searchingForMatch = false;
                matchesActivity.dismissMatchingDialog();
                if (!matchesActivity.isFinishing() && !matchesActivity.isDestroyed()) {
                    // Shows arg1 and arg2 in a one-button dialog; a null return from the helper is
                    // tolerated and only a real dialog is made cancelable.
                    Dialog showConfirmDialog = AppUtils.showConfirmDialog(matchesActivity, (String) this.arg1, (String) this.arg2, "知道了", null, null, null);
                    if (showConfirmDialog != null) {
                        showConfirmDialog.setCancelable(true);
                        return;
                    }
                    return;
                }
                return;
            case 8:
                MomentActivity momentActivity = (MomentActivity) this.target;
                // The loading flag is cleared first so both outcomes end the loading state; a null
                // list in arg1 marks failure, and arg2 is then the error text shown as a toast.
                momentActivity.contactsLoading = false;
                ArrayList arrayList = (ArrayList) this.arg1;
                if (arrayList == null) {
                    momentActivity.contactsReady = false;
                    Toast.makeText(momentActivity, (String) this.arg2, Toast.LENGTH_SHORT).show();
                    return;
                }
                momentActivity.contactsReady = true;
                // On success the shared message list is cleared and refilled from arg1 rather than
                // appended to.
                ArrayList arrayList2 = momentActivity.messages;
                arrayList2.clear();
                arrayList2.addAll(arrayList);
                return;
            case 9:
                ProductDetailActivity productDetailActivity = (ProductDetailActivity) this.target;
                // Kind 9 fills the product detail screen only while the activity is alive; arg1 is
                // the sales figure and arg2 optional extra info.
                if (!productDetailActivity.isFinishing() && !productDetailActivity.isDestroyed()) {
                    productDetailActivity.titleView.setText(productDetailActivity.product.getName());
                    TextView textView3 = productDetailActivity.priceView;
                    StringBuilder v2 = new StringBuilder("¥");
                    v2.append(productDetailActivity.product.getPrice());
                    textView3.setText(v2.toString());
                    String str6 = (String) this.arg1;
                    // The sales line is set only for a non-empty value, so an empty or null figure
                    // leaves the view's previous text.
                    if (str6 != null && !str6.isEmpty()) {
                        productDetailActivity.marketPriceView.setText("销量：".concat(str6));
                    }
                    TextView textView4 = productDetailActivity.specView;
                    // specView may be absent from the layout; when it exists, empty extra
                    // info hides it (visibility 8 is GONE) and otherwise shows it (0 is VISIBLE).
                    if (textView4 != null) {
                        String str7 = (String) this.arg2;
                        if (str7 == null || str7.isEmpty()) {
                            productDetailActivity.specView.setVisibility(View.GONE);
                        } else {
                            productDetailActivity.specView.setText(str7);
                            productDetailActivity.specView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (productDetailActivity.product.isCollected()) {
                        productDetailActivity.updateCollectIcon(productDetailActivity.favoriteView);
                    }
                    ArrayList<CarouselMediaItem> h = productDetailActivity.product.getCarouselItems();
                    ArrayList<CarouselMediaItem> arrayList3 = productDetailActivity.carouselItems;
                    // An empty carousel from the product keeps the currently shown items and skips
                    // the cache write, so the previous carousel survives.
                    if (!h.isEmpty()) {
                        arrayList3.clear();
                        arrayList3.addAll(h);
                        // Serialises items as URLs joined by "|", with videos prefixed "video:":
                        // an image a.jpg and a video b.mp4 give "a.jpg|video:b.mp4", stored per
                        // product id under "looppic_<id>".
                        StringBuilder sb = new StringBuilder();
                        Iterator<CarouselMediaItem> it = h.iterator();
                        while (it.hasNext()) {
                            CarouselMediaItem next = it.next();
                            if (sb.length() > 0) {
                                sb.append("|");
                            }
                            if (next.isVideo()) {
                                sb.append("video:");
                            }
                            sb.append(next.getUrl());
                        }
                        productDetailActivity.getSharedPreferences("looppic_cache", 0).edit().putString("looppic_" + productDetailActivity.product.getId(), sb.toString()).apply();
                    }
                    // refreshCarousel runs whether or not the list was replaced, so the view always
                    // reflects carouselItems.
                    Log.d("ProductDetail", "carouselMediaItems.size=" + arrayList3.size());
                    productDetailActivity.refreshCarousel();
                    String g = productDetailActivity.product.getInfo();
                    if (g != null && !g.isEmpty()) {
                        String h2 = productDetailActivity.buildDetailHtml(g);
                        // Decodes four HTML entities, with &amp; decoded last so that "&amp;lt;"
                        // becomes "&lt;" and not "<"; the result is used only for counting and
                        // logging.
                        String replace = g.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
                        // Splitting on "<img " leaves the text before the first tag in element 0,
                        // which is why the loop starts at 1; each later piece is counted as an
                        // embedded data:image or as an http src.
                        String[] split = replace.split("<img ");
                        int i2 = 0;
                        int i3 = 0;
                        for (int i4 = 1; i4 < split.length; i4++) {
                            if (split[i4].contains("data:image")) {
                                i3++;
                            } else if (split[i4].contains("src=\"http")) {
                                i2++;
                            }
                        }
                        // Builds a diagnostic line with the processed size in bytes and whole KB
                        // (for example 3000 chars gives "3000字节(2KB)"), the two image counts and
                        // at most the first 200 characters of the decoded HTML.
                        StringBuilder sb2 = new StringBuilder("info详情: 大小=");
                        sb2.append(h2.length());
                        sb2.append("字节(");
                        sb2.append(h2.length() / 1024);
                        sb2.append("KB), base64×");
                        StringUtils.appendCounts(i3, i2, ", url×", ", 前200字符=", sb2);
                        sb2.append(replace.substring(0, Math.min(200, replace.length())));
                        Log.d("ProductDetail", sb2.toString());
                        // The processed HTML is rendered 100 ms later via a post on descriptionWebView,
                        // instead of synchronously in this pass.
                        productDetailActivity.descriptionWebView.postDelayed(new ProductDetailHtmlRunnable(productDetailActivity, h2, 2), 100L);
                        String e = productDetailActivity.product.getId();
                        // The raw, unprocessed info is cached as info_<id>.html in UTF-8 only when
                        // the product id is known; a write failure is logged and does not stop the
                        // screen update.
                        if (e != null && !e.isEmpty() && !g.isEmpty()) {
                            try {
                                File file = new File(productDetailActivity.getCacheDir(), "info_" + e + ".html");
                                FileOutputStream fileOutputStream = new FileOutputStream(file);
                                try {
                                    fileOutputStream.write(g.getBytes("UTF-8"));
                                } finally {
                                    fileOutputStream.close();
                                }
                                Log.d("ProductDetail", "info已缓存: " + file.length() + "字节");
                            } catch (Exception e2) {
                                StringUtils.logError(e2, new StringBuilder("保存info缓存失败: "), "ProductDetail");
                            }
                        }
                    } else {
                        // With no info text, updateDescription is used instead of rendering and caching.
                        productDetailActivity.updateDescription();
                    }
                    // The spec panel may not exist; it is refreshed only when it does.
                    // The reply's reviews, which the callback put in the list, are shown too.
                    if (productDetailActivity.reviewContainer != null) productDetailActivity.refreshReviews();
                    if (productDetailActivity.specLayout != null) {
                        productDetailActivity.renderSpecsOnLight(productDetailActivity.specLayout);
                        return;
                    }
                    return;
                }
                return;
            case 10:
                RecorderActivity recorderActivity = (RecorderActivity) this.target;
                // The delete event is reported before any state check, so it is counted even when
                // the delete is refused.
                HexUtil.reportEvent(App.getInstance().getItsid(), "AI录音机", "删除文件");
                String str8 = (String) this.arg2;
                LogHelper.appendAndLog(new StringBuilder("确认删除文件，原始fileInfo: ").append((String) this.arg1).append(", 时间戳: "), str8, "RecorderActivity");
                // Deleting during a sync is refused with a busy hint, and no pending state is
                // changed.
                if (!recorderActivity.downloadingName.isEmpty()) {
                    recorderActivity.showBusyHint("删除");
                    return;
                }
                AbstractCollection set = recorderActivity.pendingDeleteFileNames;
                // Only one delete may be in flight: the pending-name set must be empty, no delete
                // running and the queue empty; otherwise the user is asked to wait.
                if (set.isEmpty() && !recorderActivity.deleteInProgress && recorderActivity.deleteQueue.isEmpty()) {
                    // The name is recorded as pending before deleteFile is called, so the pending
                    // set already contains it when deleteFile starts.
                    set.add(str8);
                    Log.d("RecorderActivity", "执行删除操作，文件名: " + str8 + ", pendingDeleteFileNames已设置: " + set);
                    RecorderDeviceManager recorderDeviceManager = App.getInstance().getRecorderDeviceManager();
                    if (recorderDeviceManager != null) {
                        recorderDeviceManager.deleteFile(str8);
                        return;
                    } else {
                        // Without a connected device the error is shown and the name removed
                        // again, so the pending set does not block the next delete.
                        recorderActivity.setStatus(-769226, "设备未连接");
                        set.remove(str8);
                        return;
                    }
                }
                Toast.makeText(recorderActivity, "请等待当前删除完成", Toast.LENGTH_SHORT).show();
                return;
            case 11:
                SimultaneousInterpretationActivity simultaneousInterpretationActivity = (SimultaneousInterpretationActivity) this.target;
                StringBuilder sb3 = new StringBuilder("加载好友失败：");
                Exception exc = (Exception) this.arg1;
                // Kind 11 handles a failed friend-list load: it logs the exception in arg1 and
                // switches the status view in arg2 to its failed state.
                com.baidu.mapapi.map.f_2.s(exc, sb3, "SimultaneousInterpretationActivity");
                View view = (View) this.arg2;
                SimultaneousInterpretationActivity.showFriendListState(view, false);
                // Either text view may be missing from the view, so each is null-checked before
                // its text is set.
                TextView textView5 = (TextView) view.findViewById(R.id.si_title_text);
                TextView textView6 = (TextView) view.findViewById(R.id.si_subtitle_text);
                if (textView5 != null) {
                    textView5.setText("好友列表加载失败");
                }
                if (textView6 != null) {
                    textView6.setText("点左下角「刷新好友」重试");
                }
                // The toast text depends on whether the activity's isNetworkError accepts the
                // exception message.
                if (SimultaneousInterpretationActivity.isNetworkError(exc.getMessage())) {
                    simultaneousInterpretationActivity.showToast("网络连接失败，无法加载好友列表，请检查网络设置");
                    return;
                } else {
                    simultaneousInterpretationActivity.showToast("加载好友列表失败: " + exc.getMessage());
                    return;
                }
            case 12:
                RoomEventListener roomEventListener = (RoomEventListener) this.target;
                String text = (String) this.arg1;
                // Empty translation text is ignored; non-empty text is always shown, but queued
                // for speech only when the activity's ttsReady flag is set.
                if (!text.isEmpty()) {
                    SimultaneousInterpretationActivity simultaneousInterpretationActivity2 = roomEventListener.activity;
                    simultaneousInterpretationActivity2.targetText.setText(text);
                    Log.d("SimultaneousInterpretationActivity", "实时翻译内容(来自对方): ".concat(text));
                    if (simultaneousInterpretationActivity2.ttsReady) {
                        // arg2 is passed through to enqueueSpeech as its second argument alongside
                        // the text.
                        SimultaneousInterpretationActivity.enqueueSpeech(simultaneousInterpretationActivity2, text, (String) this.arg2);
                        return;
                    }
                    return;
                }
                return;
            case 13:
                MultiCallbackHolder multiCallbackHolder2 = (MultiCallbackHolder) this.target;
                Log.d("SimultaneousInterpretationActivity", "邀请发送成功: " + ((String) this.arg1));
                AlertDialog alertDialog = (AlertDialog) this.arg2;
                // The invite dialog may be null or already closed, so it is dismissed only when it
                // is showing.
                if (alertDialog != null && alertDialog.isShowing()) {
                    alertDialog.dismiss();
                }
                SimultaneousInterpretationActivity simultaneousInterpretationActivity3 = (SimultaneousInterpretationActivity) multiCallbackHolder2.c;
                String str9 = simultaneousInterpretationActivity3.roomId;
                // After the invite succeeds the activity subscribes to its room, but only once a
                // non-empty roomId exists.
                if (str9 != null && !str9.isEmpty()) {
                    simultaneousInterpretationActivity3.subscribeRoom(simultaneousInterpretationActivity3.roomId);
                    return;
                }
                return;
            case 14:
                ActionHandler actionHandler = (ActionHandler) this.target;
                TextView textView7 = (TextView) this.arg1;
                // Kind 14 restores the regenerate button's label and enables it again so the user
                // can retry, then shows the error from arg2 in a long toast.
                textView7.setText("重新生成");
                textView7.setEnabled(true);
                Toast.makeText((SimultaneousSummaryActivity) actionHandler.payload, "重新生成失败: " + ((String) this.arg2), Toast.LENGTH_LONG).show();
                return;
            case 15:
                SpeakDoubleActivity speakDoubleActivity = (SpeakDoubleActivity) this.target;
                StringBuilder sb4 = new StringBuilder("加载在线好友失败：");
                Exception exc2 = (Exception) this.arg1;
                com.baidu.mapapi.map.f_2.s(exc2, sb4, "SpeakDoubleActivity");
                View view2 = (View) this.arg2;
                SpeakDoubleActivity.updateFriendStatusView(view2, false);
                TextView textView8 = (TextView) view2.findViewById(R.id.si_title_text);
                TextView textView9 = (TextView) view2.findViewById(R.id.si_subtitle_text);
                if (textView8 != null) {
                    textView8.setText("好友列表加载失败");
                }
                if (textView9 != null) {
                    textView9.setText("点左下角「刷新好友」重试");
                }
                // The network check lowercases the message and looks for common network words in
                // English and Chinese; for example "Failed to connect: Connection refused" matches
                // "connection".
                String message = exc2.getMessage();
                if (message != null) {
                    String lowerCase = message.toLowerCase();
                    if (lowerCase.contains("connection") || lowerCase.contains("network") || lowerCase.contains("timeout") || lowerCase.contains("unreachable") || lowerCase.contains("resolve") || lowerCase.contains("refused") || lowerCase.contains("socket") || lowerCase.contains("ioexception") || lowerCase.contains("unknownhost") || lowerCase.contains("offline") || lowerCase.contains("互联网") || lowerCase.contains("网络")) {
                        Toast.makeText(speakDoubleActivity, "网络连接失败，无法加载好友列表，请检查网络设置", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // Non-network failures, including a null message, get the generic toast with the
                // raw message appended.
                Toast.makeText(speakDoubleActivity, "加载好友列表失败: " + exc2.getMessage(), Toast.LENGTH_SHORT).show();
                return;
            case 16:
                ActionHandler actionHandler2 = (ActionHandler) this.target;
                Log.d("SpeakDoubleActivity", "邀请发送成功: " + ((String) this.arg1));
                AlertDialog alertDialog2 = (AlertDialog) this.arg2;
                if (alertDialog2 != null && alertDialog2.isShowing()) {
                    alertDialog2.dismiss();
                }
                SpeakDoubleActivity speakDoubleActivity2 = (SpeakDoubleActivity) actionHandler2.payload;
                // After a successful invite the activity joins the call automatically, with
                // "invitation_sent_success" passed as the reason string.
                speakDoubleActivity2.autoJoinCall("invitation_sent_success");
                return;
            case 17:
                UrineAnalyzerActivity urineAnalyzerActivity = (UrineAnalyzerActivity) this.target;
                if (!urineAnalyzerActivity.isFinishing() && !urineAnalyzerActivity.isDestroyed()) {
                    // Same joining rule as kind 3: non-empty parts joined by " - ", both arguments
                    // non-null, and the label left alone when both are empty; this version also
                    // logs the result.
                    StringBuilder v3 = new StringBuilder();
                    String str11 = (String) this.arg1;
                    if (!str11.isEmpty()) {
                        v3.append(str11);
                    }
                    String str12 = (String) this.arg2;
                    if (!str12.isEmpty()) {
                        if (v3.length() > 0) {
                            v3.append(" - ");
                        }
                        v3.append(str12);
                    }
                    if (v3.length() > 0) {
                        urineAnalyzerActivity.checkStatusText.setText("检测状态: " + v3.toString());
                        Log.d("UrineAnalyzerActivity", "显示消息: " + v3.toString());
                        return;
                    }
                    return;
                }
                return;
            case 18:
                WaitShipActivity waitShipActivity = (WaitShipActivity) ((DispatchingCallback) this.target).secondary;
                // Kind 18 removes the handled order from the list, refreshes the adapter and shows
                // arg2 as a toast.
                waitShipActivity.orders.remove((Order) this.arg1);
                waitShipActivity.adapter.notifyDataSetChanged();
                Toast.makeText(waitShipActivity, (String) this.arg2, Toast.LENGTH_SHORT).show();
                // Once the last order is gone, a follow-up UI task (kind 11) is posted on the UI
                // thread.
                if (waitShipActivity.orders.isEmpty()) {
                    waitShipActivity.runOnUiThread(new UiTaskRunnable2(waitShipActivity, 11));
                    return;
                }
                return;
            case 19:
                YueyueChatActivity yueyueChatActivity = (YueyueChatActivity) this.target;
                // Set.add returns false for an id already seen, so a message whose id arrived
                // before is dropped and not shown or saved twice.
                if (yueyueChatActivity.sentIds.add((String) this.arg1)) {
                    yueyueChatActivity.clearTypingState();
                    ChatAdapter chatMessageStore = yueyueChatActivity.adapter;
                    ChatMessage chatMessage = (ChatMessage) this.arg2;
                    // Order matters: the message is added to the visible store, then persisted
                    // under the conversation id, then the list scrolls to it.
                    chatMessageStore.addMessage(chatMessage);
                    KefuHistoryStore.saveMessage(yueyueChatActivity, yueyueChatActivity.getConversationId(), chatMessage);
                    yueyueChatActivity.scrollToBottom();
                    return;
                }
                return;
            case 20:
                AiAdviceSpeechHelper aiAdviceSpeechHelper = (AiAdviceSpeechHelper) this.target;
                String str13 = (String) this.arg1;
                String str14 = (String) this.arg2;
                // Kind 20 is a fallback check: it does nothing when system TTS has already started
                // or when arg1 is no longer the current utterance, so a stale check cannot
                // interrupt newer speech.
                if (aiAdviceSpeechHelper.needsResume || !aiAdviceSpeechHelper.isCurrentUtterance(str13)) {
                    return;
                }
                Log.w("AiAdviceSpeechHelper", "系统TTS未在800ms内启动，切换Azure TTS");
                // The fallback flag is set before system TTS is stopped, and a failing stop is
                // ignored so the switch to Azure still happens.
                aiAdviceSpeechHelper.azureFallback = true;
                TextToSpeech textToSpeech = aiAdviceSpeechHelper.tts;
                if (textToSpeech != null) {
                    try {
                        textToSpeech.stop();
                    } catch (Exception unused) {
                    }
                }
                // arg2 is the text and arg1 the utterance id, in the order speakWithAzure takes
                // them.
                aiAdviceSpeechHelper.speakWithAzure(str14, str13);
                return;
            case 21:
                ActionHandler actionHandler3 = (ActionHandler) this.target;
                byte[] bArr = (byte[]) this.arg1;
                String str15 = (String) this.arg2;
                AiAdviceSpeechHelper aiAdviceSpeechHelper2 = (AiAdviceSpeechHelper) actionHandler3.payload;
                // Audio is played only if speaking is still active and arg2 is still the current
                // utterance; late audio for an older utterance is dropped without a callback.
                if (aiAdviceSpeechHelper2.speaking && aiAdviceSpeechHelper2.isCurrentUtterance(str15)) {
                    // 44 bytes is the size of a bare WAV header
                    if (bArr.length <= 44) {
                        Log.w("AiAdviceSpeechHelper", "Azure TTS 音频数据无效");
                        aiAdviceSpeechHelper2.onUtteranceDone(str15);
                        return;
                    }
                    // Any earlier player is released before a new one is created, so two players
                    // never hold audio at once.
                    aiAdviceSpeechHelper2.releasePlayer();
                    try {
                        Context cacheContext = aiAdviceSpeechHelper2.context;
                        // The bytes are written to a temp .wav in the cache directory and the file
                        // is kept in tempFile, because MediaPlayer is given a path here and
                        // not the buffer.
                        File tempFile = File.createTempFile("ai_advice_", ".wav", cacheContext.getCacheDir());
                        aiAdviceSpeechHelper2.tempFile = tempFile;
                        FileOutputStream fileOutputStream2 = new FileOutputStream(tempFile);
                        try {
                            fileOutputStream2.write(bArr);
                        } catch (Throwable th) {
                            try {
                                fileOutputStream2.close();
                            } catch (Throwable th1) {
                                th.addSuppressed(th1);
                            }
                            // The stream is closed even when the write fails, and the close error
                            // is attached as suppressed so the write error reaches the outer
                            // catch.
                            throw th;
                        }
                        fileOutputStream2.close();
                        MediaPlayer mediaPlayer = new MediaPlayer();
                        aiAdviceSpeechHelper2.mediaPlayer = mediaPlayer;
                        // Usage 1 and content type 1 are USAGE_MEDIA and CONTENT_TYPE_SPEECH;
                        // prepare() is synchronous, so start() follows only after the file is
                        // ready.
                        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder().setUsage(1).setContentType(1).build());
                        mediaPlayer.setDataSource(aiAdviceSpeechHelper2.tempFile.getAbsolutePath());
                        mediaPlayer.prepare();
                        // Both listeners get the utterance id, so completion or error can be
                        // matched to the utterance that started it.
                        mediaPlayer.setOnCompletionListener(new PlaybackCompletionListener2(aiAdviceSpeechHelper2, str15));
                        mediaPlayer.setOnErrorListener(new PlaybackErrorListener2(aiAdviceSpeechHelper2, str15));
                        mediaPlayer.start();
                        Log.d("AiAdviceSpeechHelper", "Azure TTS 开始播放: " + str15);
                        return;
                    } catch (Exception e3) {
                        Log.w("AiAdviceSpeechHelper", "Azure TTS 播放异常: " + e3.getMessage());
                        aiAdviceSpeechHelper2.releasePlayer();
                        aiAdviceSpeechHelper2.onUtteranceDone(str15);
                        return;
                    }
                } else {
                    return;
                }
            case 22:
                // Kind 22 passes the string and map to the App that owns the dispatcher, to show a
                // global system message.
                App.callShowGlobalSystemMessage((App) ((TaskDispatcher) this.target).target, (String) this.arg1, (Map) this.arg2);
                return;
            case 23:
                AudioPlayer audioPlayer = (AudioPlayer) this.target;
                File file2 = (File) this.arg1;
                WavHeader wavHeader = (WavHeader) this.arg2;
                // Kind 23 streams a WAV file in arg1 into the player's AudioTrack; with no track,
                // playback ends at once with an error.
                AudioTrack audioTrack = audioPlayer.audioTrack;
                if (audioTrack == null) {
                    audioPlayer.finishPlayback(false, new IOException("AudioTrack未初始化"));
                    return;
                }
                try {
                    FileInputStream fileInputStream = new FileInputStream(file2);
                    try {
                        // Skip the 44-byte WAV header
                        long j = 0;
                        while (j < 44) {
                            // skip() may move fewer bytes than asked or none; when it returns 0
                            // one byte is read instead, and end of file before 44 bytes fails as
                            // an incomplete file.
                            long skip = fileInputStream.skip(44 - j);
                            if (skip <= 0) {
                                if (fileInputStream.read() == -1) {
                                    throw new IOException("WAV文件数据不完整");
                                }
                                skip = 1;
                            }
                            j += skip;
                        }
                        // The buffer is at least 4096 bytes: a bufferKb of 2 gives 4096, and a
                        // bufferKb of 8 gives 8192.
                        int max = Math.max(4096, wavHeader.bufferKb * 1024);
                        byte[] bArr2 = new byte[max];
                        // i6 counts the data bytes still expected from the header; when it is 0 or
                        // less, reads use the full buffer until the file ends.
                        int i6 = wavHeader.dataSize;
                        // The track starts before the first write, and the playing flag and
                        // segment start time are set so that position tracking begins here.
                        audioTrack.play();
                        audioPlayer.mediaPlaying = true;
                        audioPlayer.segmentStartMs = SystemClock.elapsedRealtime();
                        // A state update is posted to the main handler only when a listener is
                        // registered.
                        if (audioPlayer.listener != null) {
                            audioPlayer.mainHandler.post(new PlaybackStateRunnable(audioPlayer, 2));
                        }
                        while (!audioPlayer.paused) {
                            int min;
                            if (i6 > 0) {
                                // Each read is capped at the remaining data size: with a 4096
                                // buffer and 1000 bytes left, only 1000 are read.
                                min = Math.min(max, i6);
                            } else {
                                min = max;
                            }
                            if (min <= 0) {
                                break;
                            }
                            int read = fileInputStream.read(bArr2, 0, min);
                            if (read <= 0) {
                                break;
                            }
                            int i7 = 0;
                            // AudioTrack.write may accept fewer bytes than offered, so the loop
                            // keeps writing from offset i7 until the chunk is done or playback is
                            // paused; a negative return is an error code and ends playback.
                            while (i7 < read && !audioPlayer.paused) {
                                int write = audioTrack.write(bArr2, i7, read - i7);
                                if (write >= 0) {
                                    i7 += write;
                                } else {
                                    throw new IOException("AudioTrack写入失败，错误码=" + write);
                                }
                            }
                            if (i6 > 0) {
                                i6 -= read;
                            }
                        }
                        // Finishing is reported as complete only when the loop ended without a
                        // pause; a pause reports incomplete with no error.
                        audioPlayer.finishPlayback(!audioPlayer.paused, null);
                    } catch (Throwable th2) {
                        try {
                            fileInputStream.close();
                        } catch (Throwable th3) {
                            th2.addSuppressed(th3);
                        }
                        throw th2;
                    }
                    fileInputStream.close();
                    return;
                } catch (Exception e4) {
                    audioPlayer.finishPlayback(false, e4);
                    return;
                }
            case 24:
                SpeechRecognizer speechRecognizer = (SpeechRecognizer) this.target;
                // Kind 24 closes the recognizer first, then the audio and speech configs it was
                // built from; each close is guarded on its own so one failure does not stop the
                // rest.
                try {
                    speechRecognizer.close();
                } catch (Exception e5) {
                    StringUtils.logError(e5, new StringBuilder("后台关闭Azure识别器失败: "), "AzureSpeechRecognition");
                }
                AudioConfig audioConfig = (AudioConfig) this.arg1;
                if (audioConfig != null) {
                    try {
                        audioConfig.close();
                    } catch (Exception unused2) {
                    }
                }
                SpeechConfig speechConfig = (SpeechConfig) this.arg2;
                if (speechConfig != null) {
                    try {
                        speechConfig.close();
                    } catch (Exception unused3) {
                    }
                }
                Log.d("AzureSpeechRecognition", "Azure SDK后台清理完成");
                return;
            case 25:
                Context context = (Context) this.target;
                // Kind 25 uploads the log with tag arg1 and content arg2 when the send quota
                // allows it, and otherwise stores the log as pending so it is kept.
                boolean isWithinSendQuota = ConnLogUploader.isWithinQuota(context);
                String str16 = (String) this.arg1;
                String str17 = (String) this.arg2;
                if (isWithinSendQuota) {
                    ConnLogUploader.uploadLog(context, str16, str17, 1);
                    return;
                } else {
                    Log.i("ConnLogUploader", "命中限流(1小时/3 每天/10)，本次改入待传队列: " + str16);
                    ConnLogUploader.savePending(context, str16, str17, 1);
                    return;
                }
            case 26:
                ArrayList arrayList4 = (ArrayList) this.target;
                Handler handler = (Handler) this.arg1;
                SpeakingPracticeCallback speakingPracticeCallback = (SpeakingPracticeCallback) this.arg2;
                // Kind 26 sends the message list in target to the chat model on the current
                // thread, then posts the reply as MessageTask kind 28, or the exception as kind
                // 29, through the handler to the callback.
                try {
                    handler.post(new MessageTask(speakingPracticeCallback, 28, AiChatClient.requestChatReply(arrayList4)));
                    return;
                } catch (Exception e6) {
                    Log.e("ConversationLlm", "对话生成失败: " + e6.getMessage(), e6);
                    handler.post(new MessageTask(speakingPracticeCallback, 29, e6));
                    return;
                }
            case 27:
                // Kind 27 expects a FileUploader target, the task id in arg1 and a
                // VoiceResultListener in arg2.
                pollCombinedResult();
                return;
            case 28:
                ((PlaybackCallback) this.target).onComplete((String) this.arg1, (String) this.arg2);
                return;
            default:
                ((ChatHistoryCallback) this.target).onError("HTTP " + ((okhttp3.Response) this.arg1).code() + ": " + ((String) this.arg2));
                return;
        }
    }
}
