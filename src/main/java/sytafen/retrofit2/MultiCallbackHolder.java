/*
 * Bundles many small callbacks into one class: the int kind chosen at construction picks the
 * branch each interface method runs, and the untyped slots first and second hold whatever that
 * branch casts them to. Media-load events are matched to a holder's periods and posted to an event
 * dispatcher's handler. HTTP and text callbacks parse JSON replies and hand results to an
 * activity's UI thread, and device callbacks forward result codes to BLE listeners. Other methods
 * look up time-indexed lists, filter sizes by ratio, load an extension constructor, and check or
 * delete emoji spans.
 */
package sytafen.retrofit2;

import icinfo.BleDevice2;
import K.FlatBufferTable;
import app.speech.Checks;
import common.SearchUtil;
import common.TaskHandler;
import compat.BoundValue;
import app.dispatch2.MessageTask;
import app.decoder.DrmSessionHolder;
import extension.ExtensionLoader;
import extractor.Extractor;
import factory.ExtractorFactory;
import L4.ComponentHolder;
import icdevice.AddDeviceCallback;
import icdevice.AddDeviceCallBackCode;
import icdevice.DeviceConnectState;
import icdevice.RemoveDeviceCallback;
import icdevice.RemoveDeviceCallBackCode;
import player.EventDispatcher;
import player.LoadErrorTask;
import player.LoadInfoTask;
import player.MediaDataTask;
import player.SourceHolder;
import app.filters.ParameterSelector;
import app.filters.RatioRange;
import camera.params.Size2;
import source.LoadEventListener;
import source.LoadInfo;
import source.MediaData;
import source.MediaPeriodHandle;
import spans.SpanFactory;
import C1.Subtitle;
import app.logging.Callback2;
import wrapped.Delegate;
import wrapped.DelegateTag;

import android.app.AlertDialog;
import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextPaint;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.core.graphics.PaintCompat;

import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSource;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;

import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.ActivityTask;
import com.pelverex.ai.DispatchRunnable;
import com.pelverex.ai.FriendListActivity;
import com.pelverex.ai.LogHelper;
import com.pelverex.ai.RefundDetailBinder;
import com.pelverex.ai.RefundRetryTask;
import com.pelverex.ai.PhotoTranslateActivity;
import com.pelverex.ai.ProductDetailActivity;
import com.pelverex.ai.RefundDetailActivity;
import com.pelverex.ai.RegisterActivity;
import com.pelverex.ai.SimultaneousInterpretationActivity;
import com.pelverex.ai.TaskRunnable;
import com.pelverex.ai.UiTaskRunnable;
import com.pelverex.ai.model.Order;
import com.pelverex.ai.service.TextCallback;
import com.pelverex.ai.service.ResultCallback2;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.JsonCallback;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** Shared callback holder; the kind in {@code a} selects which behaviour each callback runs. */
public final class MultiCallbackHolder
        implements Subtitle, ParameterSelector, DataSource.Factory, LoadEventListener,
        ExtractorFactory, Callback2, Callback,
        TextCallback, ResultCallback2, JsonCallback {

    /**
     * Fixed at construction; onText, onPartialText, onFailure, onResponse, toString, invoke,
     * o (client id) and t (mac) switch on it, and any value a switch does not name runs
     * that switch's default branch.
     */
    public final int a;
    /**
     * Both slots are untyped; each method casts them to what its branch expects, so a holder built
     * with the wrong contents fails with ClassCastException only when that method runs. The
     * comments call b the first slot and c the second.
     */
    public Object b;
    public Object c;

    /**
     * Leaves both slots null; only notifyHandler and invoke's kinds 14 to 16 check a slot for null
     * before using it, so other methods need the public fields assigned first.
     */
    public MultiCallbackHolder(int kind) {
        this.a = kind;
    }

    /**
     * Kind 0 keeps the delegate in first, which toString then forwards to, and the value in
     * second; the tag is not kept.
     */
    public MultiCallbackHolder(Delegate delegate, Object value, DelegateTag tag) {
        a = 0;
        b = delegate;
        c = value;
    }

    /**
     * General form: first and second are stored as given for any kind.
     */
    public MultiCallbackHolder(Object first, int kind, Object second) {
        this.a = kind;
        this.b = first;
        this.c = second;
    }

    /** Same as the three-value form, but the two values are given in reverse order. */
    public MultiCallbackHolder(Object second, boolean reversed, Object first, int kind) {
        // Only the overload differs from the three-value form; the boolean's value is never read.
        this.a = kind;
        this.c = second;
        this.b = first;
    }

    /** Kind 6: application context and network source factory. */
    public MultiCallbackHolder(Context context) {
        // createDataSource() casts second to the HTTP factory and first to Context, which is exactly
        // what this constructor stores.
        a = 6;
        DefaultHttpDataSource.Factory hashCode = new DefaultHttpDataSource.Factory();
        // The application context is held instead of the caller's, so this holder does not keep an
        // activity context reachable.
        b = context.getApplicationContext();
        c = hashCode;
    }

    /** Kind 7: the given map and its inverse. */
    public MultiCallbackHolder(HashMap hashCodes) {
        // Both maps are new, so later changes to the argument map do not reach this holder.
        a = 7;
        b = new HashMap<>();
        c = new HashMap<>();
        ((HashMap) b).putAll(hashCodes);
        // The inverse swaps each entry; if two keys share a value, whichever entry the iteration
        // reaches last wins, so {a=1, b=1} inverts to either {1=a} or {1=b}.
        for (Map.Entry entry : (Set<Map.Entry>) hashCodes.entrySet()) {
            ((HashMap) c).put(entry.getValue(), entry.getKey());
        }
    }

    /** Kind 10: crypto info with an empty pattern. */
    public MultiCallbackHolder(MediaCodec.CryptoInfo cryptoInfo) {
        a = 10;
        b = cryptoInfo;
        // The pattern is created with zero encrypt blocks and zero skip blocks.
        c = new MediaCodec.CryptoInfo.Pattern(0, 0);
    }

    /** Kind 11: extension loader and a flag set once the extension is known to be missing. */
    public MultiCallbackHolder(ExtensionLoader loader) {
        a = 11;
        b = loader;
        // The flag starts false, so the first createExtractor call tries to load the constructor;
        // createExtractor also locks on this same object.
        c = new AtomicBoolean(false);
    }

    /** Kind 13: holder and glyph checker. */
    public MultiCallbackHolder(ComponentHolder holder, SpanFactory spanFactory, androidx.emoji2.text.EmojiGlyphChecker checker) {
        a = 13;
        this.b = holder;
        // isEmojiSupported casts second to the checker, so the checker must be the third argument;
        // the span factory is not stored.
        this.c = checker;
    }

    @Override
    public final List C(long time) {
        // second holds the sorted times and first the lists at matching indices; a -1 from
        // SearchUtil.search gives an immutable empty list instead of indexing first.
        int index = SearchUtil.search((ArrayList) c, Long.valueOf(time), false);
        return index == -1 ? Collections.emptyList() : (List) ((ArrayList) b).get(index);
    }

    @Override
    public final int H() {
        // Counts the same list in second that v and e read.
        return ((ArrayList) c).size();
    }

    @Override
    public final void onText(String response) {
        // Kind 23 and the default kind pass the reply to a task run through runOnUiThread, so the
        // activity's views are touched on its UI thread.
        switch (a) {
            case 23: {
                // For kind 23, second is a ComponentHolder whose quaternary slot is the activity
                // and whose primary, secondary and tertiary slots are strings handed, with first,
                // to the task.
                ComponentHolder listener = (ComponentHolder) c;
                ((FriendListActivity) listener.quaternary).runOnUiThread(new UiTaskRunnable(this, response, (String) listener.secondary, (String) b, (String) listener.primary, (String) listener.tertiary, 0));
                return;
            }
            case 27: {
                View parent = (View) b;
                RegisterActivity registerActivity = (RegisterActivity) c;
                try {
                    Log.d("RegisterActivity", "发送验证码成功: " + response);
                    // The reply must be a JSON object with a desc field; a missing field or bad
                    // JSON throws and falls into the catch below.
                    JSONObject json = new JSONObject(response);
                    Toast.makeText(registerActivity, json.getString("desc"), Toast.LENGTH_SHORT).show();
                    RegisterActivity.startCountDown(registerActivity);
                    // The view in first is made clickable again on both the success path and the
                    // exception path.
                    parent.setClickable(true);
                } catch (Exception e) {
                    Log.e("RegisterActivity", "处理验证码响应失败: " + e.getMessage());
                    e.printStackTrace();
                    parent.setClickable(true);
                }
                return;
            }
            default:
                // Default kind: first is the AlertDialog and second the
                // SimultaneousInterpretationActivity whose UI thread runs the task.
                DispatchRunnable action = new DispatchRunnable(13, this, response, (AlertDialog) b);
                ((SimultaneousInterpretationActivity) c).runOnUiThread(action);
        }
    }

    @Override
    public final void onPartialText(String message) {
        // Uses the same kinds as onText: 23 and the default post a task to the activity's UI
        // thread, while 27 logs and re-enables the view in first.
        switch (a) {
            case 23:
                ((FriendListActivity) ((ComponentHolder) c).quaternary).runOnUiThread(new TaskRunnable(this, 14, message));
                return;
            case 27:
                com.baidu.mapapi.map.f_2.v("发送验证码失败: ", message, "RegisterActivity");
                ((View) b).setClickable(true);
                return;
            default:
                ActivityTask action = new ActivityTask(this, 28, message);
                ((SimultaneousInterpretationActivity) c).runOnUiThread(action);
        }
    }

    @Override
    public final DataSource createDataSource() {
        // Each call builds a new source from the factory and wraps it with the application context
        // stored by the kind-6 constructor.
        DataSource source = ((DefaultHttpDataSource.Factory) this.c).createDataSource();
        Context context = (Context) this.b;
        return new DefaultDataSource(context, source);
    }

    public final void notifyHandler(DrmSessionHolder event) {
        // Empty block only synchronises with writers of the event.
        synchronized (event) {
        }
        Handler f = (Handler) this.b;
        // With no handler in first the event is dropped without error.
        if (f != null) {
            f.post(new MessageTask(this, 6, event));
        }
    }

    @Override
    public final void onLoadError(int i, MediaPeriodHandle mediaPeriodHandle, LoadInfo loadInfo, MediaData mediaData, IOException iOException, boolean z) {
        // Like every load callback here, the event is forwarded only when resolveMediaPeriodId
        // accepts the period, and it is posted to the dispatcher's handler instead of running
        // inline.
        Pair pairResolveMediaPeriodId = resolveMediaPeriodId(i, mediaPeriodHandle);
        if (pairResolveMediaPeriodId != null) {
            TaskHandler handler = (TaskHandler) ((EventDispatcher) c).handler;
            LoadErrorTask task = new LoadErrorTask(this, pairResolveMediaPeriodId, loadInfo, mediaData, iOException, z, 0);
            handler.post(task);
        }
    }

    @Override
    public final void onResult(String language, String emoji) {
        ((DeviceConnectHandler) this.b).release();
        // The language argument is what gets logged and passed to translatePhoto; emoji is not
        // read. first is released before the translation starts.
        Log.d("PhotoTranslateActivity", "AI眼镜拍照完成: " + language);
        ((PhotoTranslateActivity) this.c).translatePhoto(language);
    }

    @Override
    public final Object select(Object candidates) {
        // Keeps candidates whose ratio lies within tolerance of the target, then lets the selector
        // in first choose. Example: target 1.78 and tolerance 0.05 keep an entry of 1.77
        // (difference 0.01) and drop 1.33. Null entries are skipped, and the HashSet drops
        // duplicates and does not keep the candidates' order.
        HashSet hashSet = new HashSet();
        for (Object obj : (Collection) candidates) {
            RatioRange ratioSelector = (RatioRange) this.c;
            Size2 size = (Size2) obj;
            if (size != null && Math.abs(ratioSelector.target - size.getAspectRatio()) <= ratioSelector.tolerance) {
                hashSet.add(obj);
            }
        }
        return ((ParameterSelector) this.b).select(hashSet);
    }

    @Override
    public final void onFinished() {
        Log.w("PhotoTranslateActivity", "AI眼镜拍照超时");
        DeviceConnectHandler handler = (DeviceConnectHandler) this.b;
        // The connection is released on the timeout path too, just as onResult releases it on
        // success.
        handler.release();
        String str = (String) handler.key;
        PhotoTranslateActivity photoTranslateActivity = (PhotoTranslateActivity) this.c;
        // A photo already recorded in key is still translated after the timeout; only
        // when there is none is the retry toast shown.
        if (str != null) {
            photoTranslateActivity.translatePhoto(str);
        } else {
            Toast.makeText(photoTranslateActivity, "拍照超时，请重试", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onLoadCanceled(int i, MediaPeriodHandle mediaPeriodHandle, MediaData mediaData) {
        Pair pairResolveMediaPeriodId = resolveMediaPeriodId(i, mediaPeriodHandle);
        if (pairResolveMediaPeriodId != null) {
            TaskHandler handler = (TaskHandler) ((EventDispatcher) this.c).handler;
            // Posts a MediaDataTask with code 1, where onLoadStarted posts the same task type with
            // code 0.
            MediaDataTask task = new MediaDataTask(this, pairResolveMediaPeriodId, mediaData, 1);
            handler.post(task);
        }
    }

    /**
     * Returns (indexOffset + i, period) with the period's uid rewritten to the pair (holder.uid,
     * original uid), or null when the period does not belong to this holder.
     */
    public Pair resolveMediaPeriodId(int i, MediaPeriodHandle mediaPeriodHandle) {
        SourceHolder holder = (SourceHolder) this.b;
        MediaPeriodHandle resolved = null;
        // A null period is accepted and gives (indexOffset + i, null) without searching.
        if (mediaPeriodHandle != null) {
            for (int index = 0; index < holder.periods.size(); index++) {
                // Periods are matched by sequence number only, and the first match ends the
                // search.
                if (((MediaPeriodHandle) holder.periods.get(index)).sequence == mediaPeriodHandle.sequence) {
                    resolved = mediaPeriodHandle.copyWithUid(Pair.create(holder.uid, mediaPeriodHandle.periodUid));
                    break;
                }
            }
            // Periods that do not belong to this holder are not forwarded.
            if (resolved == null) {
                return null;
            }
        }
        // Example: indexOffset 3 and i 2 with a matching period yield (5, copied period with the
        // compound uid).
        return Pair.create(Integer.valueOf(holder.indexOffset + i), resolved);
    }

    public void o(String logMessage) {
        // Only logs; kinds 20 and 21 have their own tags, and every other kind uses the default
        // tag.
        switch (a) {
            case 20:
                LogHelper.log("带屏耳机 clientid: ", logMessage, "ConnectDeviceActivity");
                return;
            case 21:
                LogHelper.log("带屏耳机 clientid: ", logMessage, "DeviceActivity");
                return;
            default:
                LogHelper.log("带屏耳机 clientid: ", logMessage, "DeviceSelectActivity");
                return;
        }
    }

    public void t(String logMessage) {
        // Same tag choice as o, but for the mac message.
        switch (a) {
            case 20:
                LogHelper.log("带屏耳机 mac: ", logMessage, "ConnectDeviceActivity");
                return;
            case 21:
                LogHelper.log("带屏耳机 mac: ", logMessage, "DeviceActivity");
                return;
            default:
                LogHelper.log("带屏耳机 mac: ", logMessage, "DeviceSelectActivity");
                return;
        }
    }

    public final Extractor createExtractor(Object... args) {
        AtomicBoolean missing = (AtomicBoolean) this.c;
        Constructor constructor = null;
        // The flag's own lock serialises loading, so two callers cannot both record the extension
        // as missing; once the flag is set, every later call returns null without trying to load.
        synchronized (missing) {
            if (!missing.get()) {
                try {
                    constructor = ((ExtensionLoader) this.b).loadConstructor();
                } catch (ClassNotFoundException e) {
                    // Extension is not available; skip it from now on.
                    missing.set(true);
                } catch (Exception e) {
                    // Any failure other than a missing class is treated as fatal rather than as
                    // missing, so it is thrown on each call.
                    throw new RuntimeException("Error instantiating extension", e);
                }
            }
        }
        // A null result means the extension is absent, and callers must handle it.
        if (constructor == null) {
            return null;
        }
        try {
            // Instantiation runs outside the lock; args must fit the loaded constructor, and any
            // failure is rethrown as IllegalStateException.
            return (Extractor) constructor.newInstance(args);
        } catch (Exception e) {
            throw new IllegalStateException("Unexpected error creating extractor", e);
        }
    }

    @Override
    public final void onFailure(Call call, IOException iOException) {
        // Kind 19 runs its continuation in first, as it does after a response; kind 25 ignores
        // failures; the default posts RefundRetryTask with code 1 to the refund activity.
        switch (a) {
            case 19:
                ((Runnable) b).run();
                break;
            case 25:
                break;
            default:
                ((RefundDetailActivity) c).runOnUiThread(new RefundRetryTask(this, 1));
        }
    }

    @Override
    public final String toString() {
        // Kind 0 forwards to the delegate, kind 5 prints both slots as bounds (for example
        // Bounds{lower=L upper=U}), and every other kind uses Object's default.
        switch (a) {
            case 0:
                return ((Delegate) b).toString();
            case 5:
                return "Bounds{lower=" + (BoundValue) b + " upper=" + (BoundValue) c + "}";
            default:
                return super.toString();
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        switch (a) {
            case 19:
                Order order = (Order) this.c;
                // A missing body becomes an empty string, which then fails JSON parsing and is
                // swallowed by the catch.
                String string = response.body() != null ? response.body().string() : "";
                // Any parse error is ignored, and the continuation in first still runs after this
                // block, so the caller moves on whether or not the order was updated.
                try {
                    JSONObject jSONObject = new JSONObject(AppUtils.sanitizeJsonNulls(string));
                    String jsonString = AppUtils.optStringOrEmpty(jSONObject, "refund_status");
                    String jsonString2 = AppUtils.optStringOrEmpty(jSONObject, "refund_no");
                    Log.d("AfterSale", "  11642查询: order=" + order.getId() + ", status=" + jsonString);
                    // The order changes only when the status is non-empty and not "0"; for example
                    // status "2" with refund_no "R1" updates it, while "0" leaves it as it was.
                    if (!jsonString.isEmpty() && !"0".equals(jsonString)) {
                        order.setRefundStatus(jsonString);
                        order.setRefundNo(jsonString2);
                        order.setRefundType(AppUtils.optStringOrEmpty(jSONObject, "refund_type"));
                    }
                } catch (Exception e) {
                }
                ((Runnable) this.b).run();
                return;
            case 25:
                // Kind 25: first is a LinearLayout and second the ProductDetailActivity whose UI
                // thread receives the status.
                String string2 = response.body() != null ? response.body().string() : "";
                try {
                    JSONObject jSONObject2 = new JSONObject(string2);
                    // status takes priority over code, and "1" is used when neither is present;
                    // for example {"code":"0"} gives "0".
                    String string3 = jSONObject2.optString("status", jSONObject2.optString("code", "1"));
                    ((ProductDetailActivity) this.c).runOnUiThread(new ActivityTask((LinearLayout) this.b, 13, string3));
                    return;
                } catch (Exception e2) {
                    // A body that is not valid JSON posts nothing to the activity.
                    return;
                }
            default:
                RefundDetailActivity refundDetailActivity = (RefundDetailActivity) this.c;
                String string4 = response.body() != null ? response.body().string() : "";
                Log.d("RefundDetail", "========== 退款详情接口返回 ==========");
                Log.d("RefundDetail", "请求URL: " + ((String) this.b));
                Log.d("RefundDetail", "HTTP状态码: " + response.code());
                Log.d("RefundDetail", "原始返回体: " + string4);
                // This block only logs each field, and its failure is merely logged, so the parse
                // below still runs.
                try {
                    JSONObject jSONObject3 = new JSONObject(string4);
                    Log.d("RefundDetail", "--- 全部字段 ---");
                    Log.d("RefundDetail", "refund_no: " + jSONObject3.optString("refund_no", "(空)"));
                    Log.d("RefundDetail", "refund_status: " + jSONObject3.optString("refund_status", "(空)"));
                    Log.d("RefundDetail", "refund_type: " + jSONObject3.optString("refund_type", "(空)"));
                    Log.d("RefundDetail", "refund_amount: " + jSONObject3.optString("refund_amount", "(空)"));
                    Log.d("RefundDetail", "refund_quantity: " + jSONObject3.optString("refund_quantity", "(空)"));
                    Log.d("RefundDetail", "refund_reason: " + jSONObject3.optString("refund_reason", "(空)"));
                    Log.d("RefundDetail", "refund_items: " + jSONObject3.optString("refund_items", "(空)"));
                    Log.d("RefundDetail", "apply_time: " + jSONObject3.optString("apply_time", "(空)"));
                    Log.d("RefundDetail", "audit_time: " + jSONObject3.optString("audit_time", "(空)"));
                    Log.d("RefundDetail", "refund_time: " + jSONObject3.optString("refund_time", "(空)"));
                    Log.d("RefundDetail", "remark: " + jSONObject3.optString("remark", "(空)"));
                    Log.d("RefundDetail", "audit_remark: " + jSONObject3.optString("audit_remark", "(空)"));
                } catch (Exception e3) {
                    Log.d("RefundDetail", "格式化打印失败: " + e3.getMessage());
                }
                Log.d("RefundDetail", "========================================");
                try {
                    // This second parse reads the sanitised body; refundNo and refundStatus are
                    // set on the activity here, and the other values go to the UI thread through
                    // RefundDetailBinder.
                    JSONObject jSONObject4 = new JSONObject(AppUtils.sanitizeJsonNulls(string4));
                    refundDetailActivity.refundNo = AppUtils.optStringOrEmpty(jSONObject4, "refund_no");
                    refundDetailActivity.refundStatus = AppUtils.optStringOrEmpty(jSONObject4, "refund_status");
                    String jsonString3 = AppUtils.optStringOrEmpty(jSONObject4, "refund_type");
                    // Missing keys give "0" for the amount and empty strings for the other fields,
                    // so the binder receives no nulls from optString.
                    String string5 = jSONObject4.optString("refund_amount", "0");
                    String string6 = jSONObject4.optString("refund_reason", "");
                    String string7 = jSONObject4.optString("apply_time", "");
                    jSONObject4.optString("remark", "");
                    String string9 = jSONObject4.optString("refund_quantity", "");
                    jSONObject4.optString("audit_time", "");
                    jSONObject4.optString("audit_remark", "");
                    jSONObject4.optString("refund_time", "");
                    refundDetailActivity.runOnUiThread(new RefundDetailBinder(this, string5, jsonString3, string6, string7, jSONObject4.optString("refund_items", ""), string9));
                    return;
                } catch (Exception e4) {
                    Log.e("RefundDetail", "解析失败", e4);
                    // On a parse failure RefundRetryTask runs with code 0, whereas onFailure uses
                    // code 1.
                    refundDetailActivity.runOnUiThread(new RefundRetryTask(this, 0));
                    return;
                }
        }
    }

    @Override
    public final long v(int index) {
        boolean z = true;
        // Both bounds are checked through Checks.require before second is read; for example, index
        // 3 on a three-element list is rejected by the second check.
        if (index < 0) {
            z = false;
        }
        Checks.require(z);
        ArrayList arrayList = (ArrayList) c;
        boolean z2 = index < arrayList.size();
        Checks.require(z2);
        return ((Long) arrayList.get(index)).longValue();
    }

    @Override
    public final void onLoadStarted(int i, MediaPeriodHandle mediaPeriodHandle, MediaData mediaData) {
        Pair pairResolveMediaPeriodId = resolveMediaPeriodId(i, mediaPeriodHandle);
        if (pairResolveMediaPeriodId != null) {
            TaskHandler handler = (TaskHandler) ((EventDispatcher) c).handler;
            MediaDataTask task = new MediaDataTask(this, pairResolveMediaPeriodId, mediaData, 0);
            handler.post(task);
        }
    }

    @Override
    public final void invoke() {
        // Kinds 14 to 16 call their listener only when first is non-null, while kind 17 and the
        // default assume it is set. Kinds 14 and 15 report a device-parameter error for the
        // BleDevice in second.
        switch (a) {
            case 14:
                AddDeviceCallback addDeviceCallback = (AddDeviceCallback) this.b;
                if (addDeviceCallback != null) {
                    addDeviceCallback.onCallBack((BleDevice2) this.c, AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndDeviceParamError);
                    return;
                }
                return;
            case 15:
                RemoveDeviceCallback removeDeviceCallback = (RemoveDeviceCallback) this.b;
                if (removeDeviceCallback != null) {
                    removeDeviceCallback.onCallBack((BleDevice2) this.c, RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndDeviceParamError);
                    return;
                }
                return;
            case 16:
                cn.galvilio.icdevicemanager.DeviceManagerDelegate bleListener = (ICBleBridge) this.b;
                if (bleListener != null) {
                    bleListener.onBleState(((cn.galvilio.icdevicemanager.DeviceManager) this.c).bleState);
                    return;
                }
                return;
            case 17:
                ((ICBleBridge) this.b).onDeviceConnectionChanged((BleDevice2) this.c, DeviceConnectState.ICDeviceConnectStateDisconnected);
                return;
            default:
                // Default: both the callback and the result code come from the ComponentHolder's
                // tertiary and quaternary slots.
                ComponentHolder holder = (ComponentHolder) this.b;
                ((RemoveDeviceCallback) holder.tertiary).onCallBack((BleDevice2) this.c, (RemoveDeviceCallBackCode) holder.quaternary);
        }
    }

    @Override
    public final void onLoadCompleted(int i, MediaPeriodHandle mediaPeriodHandle, LoadInfo loadInfo, MediaData mediaData) {
        // Completed, progress and cancelled events share LoadInfoTask, with codes 0, 1 and 2.
        Pair pairResolveMediaPeriodId = resolveMediaPeriodId(i, mediaPeriodHandle);
        if (pairResolveMediaPeriodId != null) {
            ((TaskHandler) ((EventDispatcher) this.c).handler).post(new LoadInfoTask(this, pairResolveMediaPeriodId, loadInfo, mediaData, 0));
        }
    }

    @Override
    public final void onLoadProgress(int i, MediaPeriodHandle mediaPeriodHandle, LoadInfo loadInfo, MediaData mediaData) {
        Pair pairResolveMediaPeriodId = resolveMediaPeriodId(i, mediaPeriodHandle);
        if (pairResolveMediaPeriodId != null) {
            ((TaskHandler) ((EventDispatcher) this.c).handler).post(new LoadInfoTask(this, pairResolveMediaPeriodId, loadInfo, mediaData, 1));
        }
    }

    @Override
    public final void onLoadCancelled(int i, MediaPeriodHandle mediaPeriodHandle, LoadInfo loadInfo, MediaData mediaData) {
        // Unlike onLoadCanceled, which has no LoadInfo and posts a MediaDataTask, this variant
        // carries LoadInfo and posts LoadInfoTask with code 2.
        Pair pairResolveMediaPeriodId = resolveMediaPeriodId(i, mediaPeriodHandle);
        if (pairResolveMediaPeriodId != null) {
            ((TaskHandler) ((EventDispatcher) this.c).handler).post(new LoadInfoTask(this, pairResolveMediaPeriodId, loadInfo, mediaData, 2));
        }
    }

    @Override
    public int e(long j) {
        Long l = j;
        ArrayList arrayList = (ArrayList) this.c;
        int i = Collections.binarySearch(arrayList, l);
        if (i < 0) {
            // On a miss, binarySearch returns -(insertion point) - 1, and -1 ^ i recovers the
            // insertion point; for example j 5 in [10, 20] gives -1, which becomes 0.
            i = -1 ^ i;
        } else {
            int size = arrayList.size();
            // On a hit, the loop steps past every equal entry; in [10, 20, 20, 30] with j 20 the
            // search lands on 1 or 2, and either way the result is 3.
            do {
                i++;
                if (i >= size) {
                    break;
                }
            } while (((Comparable) arrayList.get(i)).compareTo(l) == 0);
        }
        // When every entry is less than or equal to j, the index runs off the end; in [10, 20, 20,
        // 30], j 30 returns -1.
        return i >= arrayList.size() ? -1 : i;
    }

    /** Deletes a whole emoji span when the cursor sits at its edge or inside it. */
    public static boolean deleteEmojiSpan(Editable text, KeyEvent event, boolean isForwardDel) {
        // Any held modifier key leaves the key press to default handling.
        if (!KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            return false;
        }
        int selStart = Selection.getSelectionStart(text);
        int selEnd = Selection.getSelectionEnd(text);
        // Only a collapsed cursor is handled; no selection or a range selection returns false, so
        // normal deletion applies.
        if (selStart == -1 || selEnd == -1 || selStart != selEnd) {
            return false;
        }
        androidx.emoji2.text.MetadataEmojiSpan[] spans = text.getSpans(selStart, selEnd, androidx.emoji2.text.MetadataEmojiSpan.class);
        if (spans == null || spans.length <= 0) {
            return false;
        }
        for (androidx.emoji2.text.MetadataEmojiSpan span : spans) {
            int selStart2 = text.getSpanStart(span);
            int idx = text.getSpanEnd(span);
            // A span is removed whole on forward delete at its start, on backspace at its end, or
            // when the cursor is strictly inside it. Example: span 4..6 with the cursor at 6 and
            // backspace deletes 4..6; the cursor at 4 with backspace matches none of the tests.
            if ((isForwardDel && selStart2 == selStart)
                    || (!isForwardDel && idx == selStart)
                    || (selStart > selStart2 && selStart < idx)) {
                // Only the first matching span is deleted, and true tells the caller the key was
                // consumed.
                text.delete(selStart2, idx);
                return true;
            }
        }
        return false;
    }

    public final boolean isEmojiSupported(CharSequence text, int start, int end, androidx.emoji2.text.EmojiMetadataItem emojiMetadata) {
        // Glyph availability is cached on the metadata: 0 = unknown, 1 = missing, 2 = present.
        if (emojiMetadata.hasGlyph == 0) {
            androidx.emoji2.text.EmojiGlyphChecker checker = (androidx.emoji2.text.EmojiGlyphChecker) this.c;
            FlatBufferTable table = emojiMetadata.metadataItem();
            int j = table.fieldOffset(8);
            if (j != 0) {
                table.buffer.getShort(j + table.tablePos);
            }
            // The StringBuilder is stored per thread and cleared before each use, so concurrent
            // callers never share a buffer.
            ThreadLocal threadLocal = androidx.emoji2.text.EmojiGlyphChecker.stringBuilders;
            if (threadLocal.get() == null) {
                threadLocal.set(new StringBuilder());
            }
            StringBuilder sb = (StringBuilder) threadLocal.get();
            sb.setLength(0);
            // Copies characters start through end - 1; if start is not below end, the string is
            // empty.
            while (start < end) {
                sb.append(text.charAt(start));
                start++;
            }
            TextPaint textPaint = checker.textPaint;
            String string = sb.toString();
            // The result is written back to the metadata, so later calls for it return at once
            // without touching the paint.
            emojiMetadata.hasGlyph = PaintCompat.hasGlyph(textPaint, string) ? 2 : 1;
        }
        return emojiMetadata.hasGlyph == 2;
    }

    private final void ignoreFailure(Call call, IOException iOException) {
    }
}
