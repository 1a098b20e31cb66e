/*
 * Packs many unrelated small jobs into one Runnable: an int type picks a branch in run(), and
 * target and arg carry whatever objects that branch casts them to. Each constructor either fixes
 * the type or takes it from the caller, so the caller must pair a type with objects of the classes
 * its branch expects, or run() fails with a ClassCastException. Jobs are handed to an executor, a
 * handler or a view animation post. Some branches repost this same instance and use its fields as
 * state kept between runs, such as a retry counter array or a settling drag helper. Any type
 * outside 0 to 17 falls through to the camera frame branch.
 */
package app.log;

import app.audio.ui.VlcVideoFragment;
import app.ble.GattManager;
import app.calibrate.Base64PicFragment;
import app.calibrate.TakePicFragment;
import app.dispatch.TaskDispatcher;
import app.dispatch2.MultiCallback;
import app.dispatch2.ProgressCallback;
import app.callbacks.BackgroundTask2;
import app.network.ApiClient;
import app.room.FontResultCallback;

import camera.CameraController;
import camera.capability.CameraCapabilities;
import camera.listener.ErrorListener;
import camera.params.CameraOptions;
import camera.params.CameraParameter;
import camera.params.Size2;
import camera.selector.ActionListener;
import camera.selector.WordProgress;
import camera.view.PreviewView;

import data.DataHolder;


import http.media.ContentType;


import recreate.ActivityRecreateHelper;
import recreate.RecreateCallbacks;

import scan.CameraDevice;
import scan.CameraFrameProcessor;

import sdk.context.ContextInfo;
import sdk.context.ContextProvider;
import sdk.location.GeoPoint;


import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.customview.widget.ViewDragHelper;

import com.google.android.material.behavior.SwipeDismissBehavior;
import com.google.android.material.behavior.SwipeDismissState;
import com.kangyun.camera.ui.activity.KangYunUI;
import com.melnovel.melnovel.AppResources;
import com.melnovel.melnovel.platforms.ky.PlatformKyReceiver;
import com.pelverex.ai.BundleRestorer;
import com.pelverex.ai.ImageRecognitionActivity;
import com.pelverex.ai.model.MusicCreation;
import com.pelverex.ai.service.CallbackDispatcher3;
import com.pelverex.ai.service.ChannelManager;
import com.pelverex.ai.service.ChatServiceHelper;
import com.pelverex.ai.service.MultiRoleCallback;
import com.pelverex.ai.service.MusicCreationManager;
import com.pelverex.ai.service.NetworkUtils;
import com.pelverex.ai.service.RelayHttp;
import com.pelverex.ai.util.RemoteAiConfig;

import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import sytafen.io.fotoapparat.hardware.CameraException;
import kotlin.coroutines.Continuation;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

// 按 type 分派执行不同任务的 Runnable
public final class DispatchRunnable implements Runnable {

    // 任务类型，决定 run() 中执行的分支
    public final int type;
    // 任务目标对象（语义随 type 变化）
    public final Object target;
    // 任务携带参数（语义随 type 变化）
    public final Object arg;

    // 蓝牙连接任务（type=5）
    public DispatchRunnable(GattManager manager, String mac, String unused) {
        // Always type 5; the third argument is not stored, so only the manager and the mac string
        // reach run().
        this.type = 5;
        this.target = manager;
        this.arg = mac;
    }

    /**
     * General form: the caller picks the type and must pass a target and args of the classes that
     * type's branch casts to.
     */
    public DispatchRunnable(Object target, int type, Object args) {
        this.type = type;
        this.target = target;
        this.arg = args;
    }

    /**
     * The first argument becomes arg and the third becomes target, the reverse of the other
     * constructors; the boolean is not stored.
     */
    public DispatchRunnable(Object o, boolean flag, Object target, int type){
        this.type = type;
        this.arg = o;
        this.target = target;
    }

    // 滑动消失的收尾任务（type=6）
    public DispatchRunnable(SwipeDismissBehavior behavior, View view, boolean dismiss) {
        // The dismiss flag is not stored; run() only needs the behavior and the view it reposts
        // itself onto.
        this.type = 6;
        this.target = behavior;
        this.arg = view;
    }

    // 按 type 执行对应任务
    @Override
    public final void run() {
        // Casts happen only here at run time, so a wrong target or arg for a type is not caught
        // when the task is built.
        switch(this.type) {
            // Runs on the AsyncLogger executor thread; logger is the FileLogger that AsyncLogger
            // wraps, so the file write happens off the caller's thread.
            case 0:
                // 在日志线程中写入日志
                ((AsyncLogger)this.target).logger.log((String)this.arg);
                break;
            case 1:
                // 将取得的字体交给回调
                ProgressCallback callback = (ProgressCallback)((TaskDispatcher)this.arg).target;
                // A dispatcher whose target is null drops the typeface without error.
                if (callback != null) {
                    Typeface typeface = (Typeface)this.target;
                    callback.onTypefaceRetrieved(typeface);
                }
                break;
            // As in case 1, target carries the value; here arg is the callback itself rather than
            // a holder of it.
            case 2:
                ((FontResultCallback)this.arg).accept(this.target);
                break;

            case 3:
                // 打开相机并启动监听器
                CameraDevice device = (CameraDevice)this.arg;
                // The device is opened before the listener is attached and started, so this task
                // never starts the listener on an unopened device.
                device.open();
                ErrorListener listener = device.errorListener;
                // A device with no error listener of its own falls back to the shared
                // ErrorListener.DEFAULT, so attach and start never run on null.
                if (listener == null) {
                    listener = ErrorListener.DEFAULT;
                }
                listener.attach((TakePicFragment)this.target);
                listener.start();
                break;
            // Both casts refer to the same view; the layout request follows the store, so the next
            // layout pass already has the new size.
            case 4:
                // 保存预览尺寸并重新布局
                ((PreviewView)this.target).previewSize = (Size2)this.arg;
                ((PreviewView)this.target).requestLayout();
                break;

            // Target is the manager from the type 5 constructor and arg its mac string; getClass()
            // on the target throws NullPointerException first if no manager was passed.
            case 5:
                ((GattManager)this.target).getClass();

                try {
                    throw null;
                } catch (Exception e) {
                    // The failure text includes the mac so the log line names the device; the
                    // stack trace is printed after it.
                    android.support.v4.media.session.b_2.logDebug("连接失败，mac=" + (String)this.arg);
                    e.printStackTrace();
                }
                break;
            case 6:
                // 拖拽助手仍在回弹中时，在下一帧动画中再次执行本任务
                SwipeDismissBehavior behavior = (SwipeDismissBehavior)this.target;
                // The helper read from the behavior may be null; in that case, or when
                // continueSettling() reports no more motion, the task is not reposted and the
                // chain ends.
                ViewDragHelper dragHelper = SwipeDismissState.dragHelper(behavior);
                if (dragHelper != null && dragHelper.continueSettling(true)) {
                    View view = (View)this.arg;
                    // Reposting this same instance keeps target and arg, so each animation frame
                    // checks the same behavior and view again until settling finishes.
                    ViewCompat.postOnAnimation(view, this);
                }
                break;

            // Runs as a delayed check: target is the activity and arg the text to speak.
            case 7:
                // 系统TTS未在800ms内启动时，改用Azure TTS朗读并推进语音队列
                if (!((ImageRecognitionActivity)this.target).speechPending) {
                    // The fallback stops the system engine first, speaks arg through the other
                    // path, then polls the head off the speech queue and calls drainSpeechQueue
                    // for what remains.
                    android.util.Log.w("ImageRecognitionActivity", "系统TTS未在800ms内启动，切Azure TTS: ".concat((String)this.arg));
                    ((ImageRecognitionActivity)this.target).tts.stop();
                    ((ImageRecognitionActivity)this.target).speakWithAzure((String)this.arg);
                    ((ImageRecognitionActivity)this.target).speechQueue.poll();
                    ((ImageRecognitionActivity)this.target).drainSpeechQueue();
                }

                // 重置待处理任务引用
                ((ImageRecognitionActivity)this.target).pendingSpeechTask = null;
                break;

            // Target is the manager and arg one creation; polling stops when the creation has left
            // the list or is no longer processing, and its retry entry is removed in both cases.
            case 8:
                    // 轮询音乐创作任务结果
                    MusicCreationManager mcm = (MusicCreationManager)this.target;
                    MusicCreation mc = (MusicCreation)this.arg;
                    if (mcm.creations.contains(mc) && mc.isProcessing()) {
                        // 360000 ms is 6 minutes counted from createdAt; for example, a creation
                        // made 361 s ago takes the timeout branch, and one made 300 s ago is
                        // queried again.
                        if (System.currentTimeMillis() - mc.createdAt > 360000L) {
                            // 1. 任务超时（超过6分钟）：清理轮询 + 标记失败
                            mcm.retryTasks.remove(mc.localId);
                            // Called after the retry entry for localId has been dropped; it passes
                            // an error code, a message for the user and a detail text.
                            MusicCreationManager.markFailed(
                                    mcm,
                                    mc,
                                    "TIMEOUT",
                                    "创作超时，请重新创作",
                                    "客户端等待超过 6 分钟"
                            );
                        } else {
                            // 2. 未超时：向后台查询任务结果
                            long id = mc.serverId;
                            CallbackDispatcher3 cb = new CallbackDispatcher3(this, 3);
                            MediaType jsonType = NetworkUtils.jsonMediaType;
                            // 以存储的 token 作为外部用户ID
                            String Token = RelayHttp.getStoredToken(mcm.context);
                            String encodedToken = "";
                            try {
                                // URLEncoder encodes spaces as '+', and the replace turns them
                                // into %20, so "a b" becomes a%20b; a failed encode is ignored and
                                // the initial value is kept.
                                encodedToken = URLEncoder.encode(Token, "UTF-8").replace("+", "%20");
                            } catch (Exception ex) {

                            }
                            // The server id, not localId, goes into the path; for example,
                            // serverId 42 gives /api/music/tasks/42?external_user_id= followed by
                            // the encoded token, appended to the configured base URL.
                            String url = RemoteAiConfig.getSpring2BaseUrl() + "/api/music/tasks/" + id + "?external_user_id=" + encodedToken;
                            Request request = new Request.Builder().url(url).get().build();
                            // The call is asynchronous: run() returns at once and the response is
                            // handed to the ChannelManager that wraps cb.
                            NetworkUtils.client.newCall(request).enqueue(new ChannelManager(cb, 1));
                        }
                    } else {
                        // 创作不在列表中或已不在处理中：清理轮询引用
                        mcm.retryTasks.remove(mc.localId);
                    }
                    break;

            case 9:
                VlcVideoFragment vf = (VlcVideoFragment) this.target;
                String what = (String) this.arg;
                // Target is the video fragment and arg the URL to play; false is passed as
                // playRtspVideo's second flag, and the log line follows the call.
                vf.playRtspVideo(what, false);
                android.util.Log.d("DraggableComponent", "语音控制：开始播放视频，URL: " + what);
                break;

            case 10:
                // RTSP 播放重试，最多尝试3次
                VlcVideoFragment vl = (VlcVideoFragment) this.target;
                // 检查Fragment是否仍处于激活状态
                if (!vl.isViewAlive()) {
                    android.util.Log.d("VLCVideoFragment", "Fragment已销毁，停止RTSP重试任务");
                    // Leaving without reposting ends the retry chain once the fragment's view is
                    // gone.
                    break;
                }
                // 获取尝试次数计数器
                int[] attempts = (int[]) this.arg;
                // 检查是否超过最大尝试次数
                if (attempts[0] < 3) {
                    // The int[] is shared by every run of this reposted instance, so the count
                    // survives from one attempt to the next.
                    attempts[0]++; // 增加尝试次数计数器
                    android.util.Log.d("VLCVideoFragment", "第" + attempts[0] + "次尝试播放RTSP视频");
                    vl.playRtspVideo("rtsp://192.168.96.1/live", false);
                    // Traced: the first run counts 1, plays and reposts after 1500 ms; the second
                    // counts 2, plays and reposts after 3000 ms; the third counts 3, plays and
                    // does not repost, so there are at most three plays.
                    if (attempts[0] < 3) {

                        // 计算下一次重试延迟
                        int delay;
                        switch (attempts[0]) {
                            case 1:
                                delay = 1500; // 1.5秒
                                break;
                            case 2:
                                delay = 3000; // 3秒
                                break;
                            case 3:
                                delay = 5000; // 5秒
                                break;
                            default:
                                delay = 8000; // 8秒
                                break;
                        }
                        android.util.Log.d("VLCVideoFragment", "设置下一次重试延迟: " + delay + "ms");
                        // 设置下一次重试
                        vl.mainHandler.postDelayed(this, delay);
                    }

                } else {
                    // 已达到最大重试次数，停止重试
                    android.util.Log.e("VLCVideoFragment", "已达到最大重试次数(3)，停止重试");
                }

                break;

            case 11: {
                // 组装图片上传参数并序列化为 JSON，再构建请求头
                Base64PicFragment fragment = (Base64PicFragment)this.target;
                fragment.getClass();
                // The base64 text in arg is prefixed into a PNG data URL before it goes into the
                // parameters.
                String imageData = "data:image/png;base64,".concat((String)this.arg);
                HashMap params = new HashMap();
                ContextProvider provider = DataHolder.contextProvider;
                params.put("testeeId", "0");
                String appName;
                ContextInfo contextInfo;
                // The provider is asked twice, once for appName and once for accountId; a null
                // provider or null info puts a null value under that key.
                if (provider != null && (contextInfo = provider.getContextInfo()) != null) {
                    appName = contextInfo.appName;
                } else {
                    appName = null;
                }
                params.put("appName", appName);
                params.put("accountMobile", "");
                String postId;
                ContextInfo postContextInfo;
                if (provider != null && (postContextInfo = provider.getContextInfo()) != null) {
                    postId = postContextInfo.accountId;
                } else {
                    postId = null;
                }
                params.put("postId", postId);
                params.toString();
                params.put("imageData", imageData);
                // 从缓存读取位置信息
                Context context = fragment.getContext();
                GeoPoint location;
                if (context != null) {
                    SharedPreferences prefs = context.getSharedPreferences("com.kangyun.test.sdk.preferences.cache", 0);
                    String longitude = prefs.getString("longitude", null);
                    String latitude = prefs.getString("latitude", null);
                    // Both stored strings must pass the same check before parsing; BigDecimal then
                    // parses each exactly before converting to double, and text it cannot parse
                    // throws NumberFormatException.
                    if (com.google.common.util.concurrent.b_2.isNumber(longitude)
                            && com.google.common.util.concurrent.b_2.isNumber(latitude)) {
                        location = new GeoPoint();
                        location.longitude = new BigDecimal(longitude).doubleValue();
                        location.latitude = new BigDecimal(latitude).doubleValue();
                    } else {
                        location = null;
                    }
                } else {
                    location = null;
                }
                if (location != null) {
                    params.put("longitude", "" + location.longitude);
                    params.put("latitude", "" + location.latitude);
                }
                Gson serializer = new Gson();
                Class paramsType = params.getClass();
                StringWriter writer = new StringWriter();

                try {
                    // Serialization writes into the StringWriter; an IOException is rethrown
                    // unchecked as JsonIOException and aborts the task.
                    serializer.toJson(params, paramsType, serializer.newJsonWriter(writer));
                } catch (IOException e) {
                    throw new JsonIOException(e);
                }

                String json = writer.toString();
                // 确定请求体编码
                ContentType contentType = null;
                try {
                    // Parsing is guarded, so a rejected value leaves contentType null and the body
                    // stays on the UTF-8 default.
                    contentType = ContentType.parse("application/json;charset=UTF-8");
                } catch (IllegalArgumentException e) {}
                Charset charset = StandardCharsets.UTF_8;
                // Trace: "application/json;charset=UTF-8" gives the charset name UTF-8, which
                // Charset.forName resolves, so UTF-8 is used; a missing or unknown name keeps the
                // UTF-8 default.
                if (contentType != null) {
                    Charset declaredCharset;
                    try {
                        String charsetName = contentType.charsetName;
                        if (charsetName != null) {
                            declaredCharset = Charset.forName(charsetName);
                        } else {
                            declaredCharset = null;
                        }
                    } catch (IllegalArgumentException e) {
                        declaredCharset = null;
                    }
                    if (declaredCharset == null) {
                        String withCharset = contentType + "; charset=utf-8";
                        try {
                            ContentType.parse(withCharset);
                        } catch (IllegalArgumentException e) {}
                    } else {
                        charset = declaredCharset;
                    }
                }
                byte[] body = json.getBytes(charset);
                int length = body.length;
                long size = body.length;
                long offset = 0;
                long count = length;
                byte[] emptyBytes = okhttp3.internal.Util.EMPTY_BYTE_ARRAY;
                // With offset 0 and count equal to the array length, this range test cannot throw
                // here.
                if ((offset | count) < 0L || offset > size || size - offset < count) {
                    throw new ArrayIndexOutOfBoundsException();
                }
                // 构建请求头
                Context appContext = fragment.activity;
                HashMap headers = new HashMap();
                String token = android.support.v4.media.session.b_2.getToken();
                // A null token stores a null Authorization value rather than a bare Bearer prefix.
                headers.put("Authorization", token == null ? null : "Bearer ".concat(token));
                try {
                    String model = Build.MODEL;
                    boolean empty = TextUtils.isEmpty(model);
                    String fallback = "error";
                    // Each device field falls back to the text error when it is empty, so every
                    // header key is present.
                    headers.put("x-model", empty ? "error" : model);
                    String release = Build.VERSION.RELEASE;
                    headers.put("x-os-version", TextUtils.isEmpty(release) ? "error" : release);
                    String brand = Build.BRAND;
                    headers.put("x-manufacturer", TextUtils.isEmpty(brand) ? "error" : brand);
                    String versionName = null;
                    try {
                        // A failure to look up the package version is swallowed, and the version
                        // header then also falls back to error.
                        versionName = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
                    } catch (Exception e) {}
                    headers.put("x-app-version", !TextUtils.isEmpty(versionName) ? versionName : fallback);
                } catch (Exception e) {
                    Log.e("tag", "getHeaderMap " + e);
                }
                headers.toString();
                ApiClient.initClient();
                KangYunUI ui = fragment.cameraActivity;
                ApiClient.service.uploadImage(headers, RequestBody.create(body, MediaType.parse("application/json;charset=UTF-8"))).enqueue(new okhttp3.Callback() {
                    @Override
                    public void onFailure(okhttp3.Call call, IOException e) {
                        ui.runOnUiThread(new BackgroundTask2(0, ui, ui.getString(AppResources.string.kysdk_str_scanning_failed), ui.getString(AppResources.string.kysdk_str_scanning_error)));
                    }

                    @Override
                    public void onResponse(okhttp3.Call call, okhttp3.Response response) throws IOException {
                        String result = response.body().string();
                        if (!response.isSuccessful()) {
                            onFailure(call, new IOException(result));
                            return;
                        }
                        // 识别完成: 结束扫描页, 结果以 jsonData 广播交给 PlatformKyReceiver
                        ui.runOnUiThread(() -> ui.updateState(KangYunUI.STATE_FINISHED));
                        ui.sendBroadcast(new Intent(ui, PlatformKyReceiver.class).putExtra("jsonData", result));
                    }
                });
                break;
            }

            case 12:
                // 以异常恢复挂起的协程
                Continuation continuation = (Continuation)this.arg;
                // Arg is the suspended continuation and target the exception it is resumed with.
                kotlin.coroutines.intrinsics.IntrinsicsKt.intercepted(continuation).resumeWith(kotlin.ResultKt.createFailure((Exception)this.target));
                break;

            case 13:
                // 组合闪光灯/对焦/曝光补偿/白平衡参数并应用到相机
                CameraController controller = (CameraController)this.target;
                // The controller's device is cast to CameraDevice, and its capabilities are read
                // once for both selectors.
                CameraDevice cameraDevice = controller.deviceHolder.device;
                CameraCapabilities capabilities = cameraDevice.getCapabilities();
                MultiCallback callbacks = (MultiCallback)this.arg;

                // 1. 闪光灯
                ActionListener flashSelector = (TaskDispatcher)callbacks.primary;
                // A missing selector in the primary slot is replaced by a new ChatServiceHelper;
                // the exposure selector in the secondary slot gets the same fallback.
                if (flashSelector == null) {
                    flashSelector = new ChatServiceHelper();
                }

                CameraOptions flashOption = new CameraOptions();
                CameraParameter parameter = CameraParameter.FLASH;
                // The selector picks one value from the supported flash modes the capabilities
                // report.
                flashOption.put(parameter, flashSelector.maxOf(capabilities.flashModes));
                // 2. 对焦模式
                CameraOptions focusOption = new CameraOptions();
                parameter = CameraParameter.FOCUS_MODE;
                // Focus mode and white balance are put with null values, so only flash and
                // exposure carry a chosen setting.
                focusOption.put(parameter, null);
                // 3. 曝光补偿
                ActionListener exposureSelector = (WordProgress)callbacks.secondary;
                if (exposureSelector == null) {
                    exposureSelector = new ChatServiceHelper();
                }

                CameraOptions exposureOption = new CameraOptions();
                parameter = CameraParameter.SENSOR_EXPOSURECOMPENSATION;
                exposureOption.put(parameter, exposureSelector.maxOf(capabilities.exposureCompensations));
                // 4. 白平衡
                CameraOptions whiteBalanceOption = new CameraOptions();
                parameter = CameraParameter.WHITE_BALANCE;
                whiteBalanceOption.put(parameter, null);
                // 合并所有参数配置并应用到相机设备
                cameraDevice.updateParameters(CameraOptions.merge((List)Arrays.asList(flashOption, focusOption, exposureOption, whiteBalanceOption)));
                break;

            case 14:
                ((BundleRestorer)((MultiRoleCallback)this.target).target).onCameraError((CameraException)this.arg);
                break;

            case 15:
                ((RecreateCallbacks)this.arg).activity = this.target;
                break;

            // Roles flip relative to case 15: here arg is the Application and target the callbacks
            // being unregistered.
            case 16:
                ((Application)this.arg).unregisterActivityLifecycleCallbacks((RecreateCallbacks)this.target);
                break;

            case 17:
                // 通过反射停止 Activity（按可用的方法签名分流）
                try {
                    // The method that takes a reason is preferred when it was resolved; otherwise
                    // the two-argument stop method is called with the same token and the false
                    // flag.
                    Method stopWithReason = ActivityRecreateHelper.stopWithReasonMethod;
                    Object token = this.target;
                    Object activityThread = this.arg;
                    if (stopWithReason != null) {
                        stopWithReason.invoke(activityThread, token, Boolean.FALSE, "AppCompat recreation");
                    } else {
                        ActivityRecreateHelper.stopMethod.invoke(activityThread, token, Boolean.FALSE);
                    }
                } catch (RuntimeException e) {
                    // 仅重新抛出 "Unable to stop" 开头的原始 RuntimeException
                    if (e.getClass() == RuntimeException.class && e.getMessage() != null && e.getMessage().startsWith("Unable to stop")) {
                        // Only a plain RuntimeException whose message starts with "Unable to stop"
                        // escapes; subclasses and other messages are dropped without logging.
                        throw e;
                    }
                } catch (Throwable t) {
                    // Every other throwable, including reflection failures, is logged, and the
                    // task ends normally.
                    Log.e("ActivityRecreator", "Exception while invoking performStopActivity", t);
                }
                break;

            default:
                // Every type not matched above lands here; the previewing check and the frame or
                // buffer action run together under the listeners lock.
                synchronized(((CameraFrameProcessor)this.target).listeners) {
                    // 预览中则处理帧，否则把缓冲区还给相机
                    if (((CameraFrameProcessor)this.target).previewing) {
                        CameraFrameProcessor.processFrame((CameraFrameProcessor)this.target, (byte[])this.arg);
                    } else {
                        ((CameraFrameProcessor)this.target).camera.addCallbackBuffer((byte[])this.arg);
                    }

                    return;
                }
        }

    }



}
