/*
 * One class serves as many unrelated callbacks and keeps two untyped slots, primary and secondary,
 * whose real types depend on the constructor that built it and, in the switch-based methods, on
 * kind. Each interface method casts the slots to the types it expects, so calling a method on an
 * instance built for another purpose throws ClassCastException. The cue methods read secondary as
 * a long[] of times and primary as a matching cue array. The gradient constructors fill int colors
 * and float stops, and the no-argument constructor pairs a mutable HashMap with a lazily built
 * read-only copy. The rest hand results to an activity, handler or view, mostly by posting work to
 * the UI thread.
 */
package app.dispatch2;

import K.WindowInsetsImpl;
import K.WindowInsetsHolder;
import K.ApplyWindowInsetsListener;


import app.adapter.PostDetailAdapter;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatDelegateState;
import androidx.appcompat.app.ActionModeFadeListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.appcompat.view.menu.MenuBuilder;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.internal.ViewUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.melnovel.melnovel.platforms.welland.ICBleBridge;
import com.pelverex.ai.ChangingPasswordActivity;
import com.pelverex.ai.CombinedResultActivity;
import com.pelverex.ai.CustomerServiceActivity;
import com.pelverex.ai.DialogueTranslationActivity;
import com.pelverex.ai.MainActivity;
import com.pelverex.ai.PostDetailActivity;
import com.pelverex.ai.RefundApplyActivity;
import com.pelverex.ai.RefundDetailActivity;
import com.pelverex.ai.RobotMemoryActivity;
import com.pelverex.ai.model.ChatMessage;
import com.pelverex.ai.model.Post;
import com.pelverex.ai.model.PostComment;
import com.pelverex.ai.model.RobotMemory;
import com.pelverex.ai.service.App;
import com.pelverex.ai.service.DeviceConnectHandler;
import com.pelverex.ai.service.MindMapCallback;
import com.pelverex.ai.service.ResultCallback;
import com.pelverex.ai.service.ServiceCallback;
import com.pelverex.ai.service.ResultCallback2;
import com.pelverex.ai.service.ShareThumbnailCallback;
import com.pelverex.ai.util.AppConstants;
import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.HttpCallback;
import com.pelverex.ai.ChatMessageSendTask;
import com.pelverex.ai.CombinedResultTask;
import com.pelverex.ai.RefundSubmitCallback;
import com.pelverex.ai.UiUpdateTask;

import app.dispatch.TaskDispatcher;
import app.filters.ParameterSelector;
import app.room.FontResult;
import app.room.MultiTask;

import camera.selector.WordProgress;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import sytafen.retrofit2.MultiCallbackHolder;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

import com.google.android.exoplayer2.util.Assertions;
import com.google.android.exoplayer2.util.Util;

public final class MultiCallback implements ParameterSelector, C1.Subtitle, j.ActionModeCallback, p0.PostedTask, ApplyWindowInsetsListener, HttpCallback, MindMapCallback, Callback, ResultCallback, ResultCallback2, ShareThumbnailCallback, ServiceCallback, com.pelverex.ai.util.JsonCallback, com.pelverex.ai.service.ResultListener {
    /**
     * Picks the branch in r, onText, onPartialText, onSuccess and onError2; the constructors set
     * it to 0, 5, 7 or 10, or take it from the caller.
     */
    public final int kind;
    /**
     * Payload slot whose type is fixed by the constructor and kind; every reader casts it without
     * checking.
     */
    public Object primary;
    public Object secondary;

    /**
     * Both slots stay null, so any method that casts and dereferences them throws until the public
     * fields are assigned.
     */
    public MultiCallback(int kind) {
        this.kind = kind;
    }

    public MultiCallback(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Kind 7: primary holds an empty HashMap, and secondary stays null until getReadOnlyMap caches
     * a snapshot in it.
     */
    public MultiCallback() {
        this.kind = 7;
        this.primary = new HashMap<>();
    }

    @Override
    public final List C(long timeUs) {
        int index = Util.binarySearchFloor((long[]) this.secondary, timeUs, true, false);
        if (index != -1) {
            C1.SubtitleCue cue = ((C1.SubtitleCue[]) this.primary)[index];
            if (cue != C1.SubtitleCue.EMPTY) {
                return Collections.singletonList(cue);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Drops both references; any later call that casts and uses them fails with
     * NullPointerException.
     */
    public final void clear() {
        this.primary = null;
        this.secondary = null;
    }

    /**
     * Code 0 posts the success runnable carrying result.a; any other code posts a failure carrying
     * that code. Both go through the Handler in secondary, so the callback runs on that handler's
     * thread.
     */
    public final void dispatchResult(FontResult result) {
        int resultCode = result.result;
        Handler handler = (Handler) this.secondary;
        TaskDispatcher callback = (TaskDispatcher) this.primary;
        if (resultCode == 0) {
            handler.post(new app.log.DispatchRunnable(callback, false, result.typeface, 1));
        } else {
            handler.post(new MultiTask(resultCode, 0, callback));
        }
    }

    @Override
    public final int H() {
        return ((long[]) this.secondary).length;
    }

    @Override
    public final long v(int index) {
        // Both checks run before the read, so with 3 entries index 3 fails the second check
        // instead of reaching the array access.
        Assertions.checkArgument(index >= 0);
        long[] times = (long[]) this.secondary;
        Assertions.checkArgument(index < times.length);
        return times[index];
    }

    @Override
    public final void r() {
        switch (this.kind) {

            case 14:
                ((icdevice.AddDeviceCallback) ((core.AddressManager) this.secondary).secondary).onCallBack((icinfo.BleDevice2) this.primary, icdevice.AddDeviceCallBackCode.ICAddDeviceCallBackCodeFailedAndSDKNotInit);
                break;
            case 15:
                ((icdevice.RemoveDeviceCallback) ((L4.ComponentHolder) this.secondary).secondary).onCallBack((icinfo.BleDevice2) this.primary, icdevice.RemoveDeviceCallBackCode.ICRemoveDeviceCallBackCodeFailedAndSDKNotInit);
                break;
            case 16:
                ((ICBleBridge) this.primary).onDeviceConnectionChanged((icinfo.BleDevice2) this.secondary, icdevice.DeviceConnectState.ICDeviceConnectStateConnected);
                break;
            default:
                L4.ComponentHolder holder = (L4.ComponentHolder) this.primary;
                ((icdevice.AddDeviceCallback) holder.primary).onCallBack((icinfo.BleDevice2) this.secondary, (icdevice.AddDeviceCallBackCode) holder.secondary);
                break;
        }
    }

    @Override
    public final int e(long timeUs) {
        long[] times = (long[]) this.secondary;
        // A position equal to the array length lies past the last entry and is reported as -1.
        int index = Util.binarySearchCeil(times, timeUs, false, false);
        if (index < times.length) {
            return index;
        }
        return -1;
    }

    /**
     * Kind 0 gradient: colors and stops are copied pairwise into primitive arrays. stops needs at
     * least as many entries as colors, or get throws IndexOutOfBoundsException, and a null element
     * throws on unboxing.
     */
    public MultiCallback(ArrayList colors, ArrayList stops) {
        this.kind = 0;
        int size = colors.size();
        this.primary = new int[size];
        this.secondary = new float[size];
        for (int i = 0; i < size; i++) {
            ((int[]) this.primary)[i] = ((Integer) colors.get(i)).intValue();
            ((float[]) this.secondary)[i] = ((Float) stops.get(i)).floatValue();
        }
    }

    /**
     * Two-color gradient with stops fixed at the ends, 0 and 1.
     */
    public MultiCallback(int startColor, int endColor) {
        this.kind = 0;
        this.primary = new int[]{startColor, endColor};
        this.secondary = new float[]{0.0f, 1.0f};
    }

    /**
     * The boolean is ignored, and secondary comes before primary in the argument order, unlike the
     * three-argument constructor.
     */
    public MultiCallback(Object secondary, boolean flag, Object primary, int kind) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    @Override
    public final WindowInsetsHolder onApplyWindowInsets(View view, WindowInsetsHolder insets) {
        ViewUtils.RelativePadding relativePadding = (ViewUtils.RelativePadding) this.secondary;
        int start = relativePadding.start;
        I.SheetInsetsState insetsState = (I.SheetInsetsState) this.primary;
        boolean layoutRtl = ViewUtils.isLayoutRtl(view);
        WindowInsetsImpl insetsImpl = insets.impl;
        androidx.core.graphics.Insets systemBarInsets = insetsImpl.insetsOf(7);
        androidx.core.graphics.Insets gestureInsets = insetsImpl.insetsOf(32);
        BottomSheetBehavior bottomSheetBehavior = (BottomSheetBehavior) insetsState.behavior;
        // The top system-bar inset is stored on the behavior on every pass, even when no padding
        // flag is set.
        SheetInsets.setInt(bottomSheetBehavior, "insetTop", systemBarInsets.top);
        boolean applyBottomPadding = SheetInsets.flag(bottomSheetBehavior, "paddingBottomSystemWindowInsets");
        int paddingBottom = view.getPaddingBottom();
        int paddingLeft = view.getPaddingLeft();
        int paddingRight = view.getPaddingRight();
        // Bottom padding becomes the inset bottom plus the original bottom padding; for example,
        // an inset of 48 and an original 16 give 64. Without the flag, the current bottom padding
        // is kept.
        if (applyBottomPadding) {
            int insetBottom = insets.systemWindowInsetBottom();
            SheetInsets.setInt(bottomSheetBehavior, "insetBottom", insetBottom);
            paddingBottom = insetBottom + relativePadding.bottom;
        }
        int end = relativePadding.end;
        // The original start padding is used in LTR and the end padding in RTL; for example, LTR
        // with a left inset of 0 and a start of 12 gives 12.
        if (SheetInsets.flag(bottomSheetBehavior, "paddingLeftSystemWindowInsets")) {
            paddingLeft = systemBarInsets.left + (layoutRtl ? end : start);
        }
        // start is reused here: in LTR it is replaced by end, so right padding is the right inset
        // plus the original end; in RTL it keeps the original start.
        if (SheetInsets.flag(bottomSheetBehavior, "paddingRightSystemWindowInsets")) {
            if (!layoutRtl) {
                start = end;
            }
            paddingRight = systemBarInsets.right + start;
        }
        ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        boolean marginLeft = SheetInsets.flag(bottomSheetBehavior, "marginLeftSystemWindowInsets");
        boolean marginsChanged = false;
        int leftInset = systemBarInsets.left;
        // A margin is written only when its flag is set and the value differs, and marginsChanged
        // makes setLayoutParams run once and only when something changed.
        if (marginLeft && marginLayoutParams.leftMargin != leftInset) {
            marginLayoutParams.leftMargin = leftInset;
            marginsChanged = true;
        }
        boolean marginRight = SheetInsets.flag(bottomSheetBehavior, "marginRightSystemWindowInsets");
        int rightInset = systemBarInsets.right;
        if (marginRight && marginLayoutParams.rightMargin != rightInset) {
            marginLayoutParams.rightMargin = rightInset;
            marginsChanged = true;
        }
        boolean marginTop = SheetInsets.flag(bottomSheetBehavior, "marginTopSystemWindowInsets");
        int topInset = systemBarInsets.top;
        if (marginTop && marginLayoutParams.topMargin != topInset) {
            marginLayoutParams.topMargin = topInset;
            marginsChanged = true;
        }
        if (marginsChanged) {
            view.setLayoutParams(marginLayoutParams);
        }
        // Top padding is left as it is; only left, right and bottom are driven by insets.
        view.setPadding(paddingLeft, view.getPaddingTop(), paddingRight, paddingBottom);
        // The gesture inset's bottom is recorded only when insetsState.handleGestureInsets is set.
        if (insetsState.handleGestureInsets) {
            SheetInsets.setInt(bottomSheetBehavior, "gestureInsetBottom", gestureInsets.bottom);
        }
        // updatePeekHeight runs only when the bottom inset or the gesture inset may have changed the values it
        // reads.
        if (applyBottomPadding || insetsState.handleGestureInsets) {
            SheetInsets.updatePeekHeight(bottomSheetBehavior);
        }
        // The insets are returned unchanged, so they are not marked as consumed here.
        return insets;
    }

    @Override
    public final boolean onCreateActionMode(androidx.appcompat.view.ActionMode mode, MenuBuilder menu) {
        return ((j.ActionModeCallback) this.primary).onCreateActionMode(mode, menu);
    }

    @Override
    public final void onDestroyActionMode(androidx.appcompat.view.ActionMode mode) {
        j.ActionModeCallback wrapped = (j.ActionModeCallback) this.primary;
        wrapped.onDestroyActionMode(mode);
        AppCompatDelegateState delegate = (AppCompatDelegateState) this.secondary;
        if (delegate.actionModePopup != null) {
            delegate.window.getDecorView().removeCallbacks(delegate.showActionModePopup);
        }
        if (delegate.actionModeView != null) {
            ViewPropertyAnimatorCompat runningAnimation = delegate.fadeAnim;
            if (runningAnimation != null) {
                runningAnimation.cancel();
            }
            ViewPropertyAnimatorCompat fadeOut = ViewCompat.animate(delegate.actionModeView);
            fadeOut.alpha(0.0f);
            delegate.fadeAnim = fadeOut;
            fadeOut.setListener(new ActionModeFadeListener(this, 2));
        }
        ((androidx.appcompat.app.AppCompatCallback) delegate.appCompatCallback).onSupportActionModeFinished(delegate.actionMode);
        delegate.actionMode = null;
        ViewCompat.requestApplyInsets(delegate.subDecor);
        delegate.updateBackInvokedCallbackState();
    }

    @Override
    public final boolean onPrepareActionMode(androidx.appcompat.view.ActionMode mode, MenuBuilder menu) {
        ViewCompat.requestApplyInsets(((AppCompatDelegateState) this.secondary).subDecor);
        return ((j.ActionModeCallback) this.primary).onPrepareActionMode(mode, menu);
    }

    @Override
    public final Object select(Object key) {
        Object resolved = ((ParameterSelector) this.primary).select(key);
        if (resolved != null) {
            return resolved;
        }
        for (ParameterSelector fallback : (ParameterSelector[]) this.secondary) {
            Object fallbackResolved = fallback.select(key);
            if (fallbackResolved != null) {
                return fallbackResolved;
            }
        }
        return null;
    }

    /**
     * Synchronized so that only one snapshot is built. The copy is taken on the first call and
     * cached in secondary, so later changes to primary do not show in it.
     */
    public synchronized Map getReadOnlyMap() {
        if (((Map) this.secondary) == null) {
            this.secondary = Collections.unmodifiableMap(new HashMap<>((HashMap) this.primary));
        }
        return (Map) this.secondary;
    }

    @Override
    public void onError(String errorMessage) {
        Log.e("DialogueTranslationActivity", "Azure TTS 合成失败: " + errorMessage);
        com.pelverex.ai.DispatchRunnable2 task = new com.pelverex.ai.DispatchRunnable2(this, 17);
        ((DialogueTranslationActivity) this.secondary).runOnUiThread(task);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        Log.e("CustomerService", "媒体上传失败: " + e.getMessage());
        ChatMessageSendTask task = new ChatMessageSendTask(this, (ChatMessage) this.primary, 1);
        ((CustomerServiceActivity) this.secondary).runOnUiThread(task);
    }

    @Override
    public void onResult(String orderNo, String fulfillmentId) {
        C.PrefixLog.debug("图片接收完成，跳转到图像识别页面: ", orderNo, "MainActivity");
        ((DeviceConnectHandler) this.primary).startCapture();
        MainActivity.openRecognitionWithImage((MainActivity) this.secondary, orderNo, fulfillmentId);
    }

    @Override
    public void onText(String resultText) {
        switch (this.kind) {
            case 19:
                try {
                    Log.d("RegisterActivity", "发送验证码成功: " + resultText);
                    JSONObject jsonObject = new JSONObject(resultText);
                    String message = jsonObject.getString("desc");
                    ChangingPasswordActivity id = (ChangingPasswordActivity) this.secondary;
                    Toast.makeText(id, message, Toast.LENGTH_SHORT).show();
                    ChangingPasswordActivity.startCountDown(id);
                    ((View) this.primary).setClickable(true);
                } catch (Exception e) {
                    Log.e("RegisterActivity", "处理验证码响应失败: " + e.getMessage());
                    e.printStackTrace();
                    ((View) this.primary).setClickable(true);
                }
                break;
            case 27:
                C.PrefixLog.debug("提交返回: ", resultText, "RefundApply");
                RefundApplyActivity refundApplyActivity = (RefundApplyActivity) this.secondary;
                // The cached string in primary is keyed by order number; for order A1 the key is
                // refund_A1, in private mode 0.
                refundApplyActivity.getSharedPreferences("refund_cache", 0).edit().putString("refund_" + refundApplyActivity.order.getId(), (String) this.primary).apply();
                // -1 is Activity.RESULT_OK, which the caller receives once finish runs.
                refundApplyActivity.setResult(-1);
                Toast.makeText(refundApplyActivity, "退款申请已提交", Toast.LENGTH_SHORT).show();
                refundApplyActivity.finish();
                break;
            default:
                C.PrefixLog.debug("11674返回: ", resultText, "RefundDetail");
                RefundDetailActivity refundDetailActivity3 = (RefundDetailActivity) this.secondary;
                String itsid2 = App.getInstance().getItsid();
                // The status update is skipped when its request body cannot be built
                send:
                {
                    // An empty itsid skips the network call, but the result is still set and the
                    // text view is still updated below.
                    if (!TextUtils.isEmpty(itsid2)) {
                        String url = AppConstants.phoneGoUrl + "mbid=11675&itsid=" + itsid2;
                        JSONObject jsonObject2 = new JSONObject();
                        try {
                            jsonObject2.put("order_no", refundDetailActivity3.orderNo);
                            jsonObject2.put("refund_status", "5");
                        } catch (Exception unused) {
                            break send;
                        }
                        // The reply goes to m2.LinkedHashSetConstructor variant 8 and is not awaited, so setResult runs
                        // before the request completes.
                        AppUtils.startTask(url, jsonObject2.toString(), new m2.LinkedHashSetConstructor(8));
                    }
                }
                refundDetailActivity3.setResult(-1);
                refundDetailActivity3.runOnUiThread(new RefundSubmitCallback(this, (TextView) this.primary, 1));
                break;
        }
    }

    @Override
    public final void onPartialText(String error) {
        switch (this.kind) {
            case 19:
                com.baidu.mapapi.map.f_2.v("发送验证码失败: ", error, "RegisterActivity");
                ((View) this.primary).setClickable(true);
                break;
            case 27:
                RefundApplyActivity id = (RefundApplyActivity) this.secondary;
                // Clearing submitting and hiding the loading view (8 is View.GONE) lets the user
                // submit again.
                id.submitting = false;
                id.loadingView.setVisibility(View.GONE);
                Log.e("RefundApply", "退款申请提交失败: " + error);
                Toast.makeText(id, "提交失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                Log.e("RefundDetail", "11674提交失败: " + error);
                // RefundSubmitCallback variant 0 is the failure update; onText's default path uses variant 1.
                RefundSubmitCallback task = new RefundSubmitCallback(this, (TextView) this.primary, 0);
                ((RefundDetailActivity) this.secondary).runOnUiThread(task);
                break;
        }
    }

    /**
     * Three-color gradient with the center color at 0.5, halfway between the end stops.
     */
    public MultiCallback(int startColor, int centerColor, int endColor) {
        this.kind = 0;
        this.primary = new int[]{startColor, centerColor, endColor};
        this.secondary = new float[]{0.0f, 0.5f, 1.0f};
    }

    @Override
    public final boolean onActionItemClicked(androidx.appcompat.view.ActionMode mode, MenuItem menuItem) {
        return ((j.ActionModeCallback) this.primary).onActionItemClicked(mode, menuItem);
    }

    /**
     * The casts run at construction, so a pair with the wrong element types fails here rather than
     * later.
     */
    public MultiCallback(MultiCallbackHolder pair) {
        this.kind = 5;
        this.primary = (TaskDispatcher) pair.b;
        this.secondary = (WordProgress) pair.c;
    }

    /**
     * Kind 10: the watcher is attached first, then a shared editable factory is installed.
     */
    public MultiCallback(EditText editText) {
        this.kind = 10;
        this.primary = editText;
        S.EmojiTextWatcher textWatcher = new S.EmojiTextWatcher(editText);
        this.secondary = textWatcher;
        editText.addTextChangedListener(textWatcher);
        // Lazily creates the shared editable factory
        if (S.EmojiEditableFactory.instance == null) {
            Object lock = S.EmojiEditableFactory.LOCK;
            synchronized (lock) {
                if (S.EmojiEditableFactory.instance == null) {
                    S.EmojiEditableFactory factory = new S.EmojiEditableFactory();
                    try {
                        S.EmojiEditableFactory.watcherClass = Class.forName("android.text.DynamicLayout$ChangeWatcher", false,
                                S.EmojiEditableFactory.class.getClassLoader());
                    } catch (Throwable ignored) {
                    }
                    S.EmojiEditableFactory.instance = factory;
                }
            }
        }
        editText.setEditableFactory(S.EmojiEditableFactory.instance);
    }

    @Override
    public final void onSuccess(Object obj) {
        switch (this.kind) {
            case 26:
                PostDetailActivity postDetailActivity = (PostDetailActivity) this.secondary;
                PostDetailAdapter adapter = postDetailActivity.commentAdapter;
                long commentId = ((PostComment) this.primary).getId();
                int i = 0;
                while (true) {
                    ArrayList comments = adapter.comments;
                    if (i >= comments.size()) {
                        break;
                    }
                    if (((PostComment) comments.get(i)).getId() != commentId) {
                        i++;
                        continue;
                    }
                    comments.remove(i);
                    if (comments.isEmpty()) {
                        adapter.notifyDataSetChanged();
                    } else {
                        adapter.notifyItemRemoved(i + 2);
                    }
                    break;
                }
                Post post = postDetailActivity.post;
                if (post != null) {
                    // The count is decremented even if no comment matched, and it is clamped at
                    // zero, so a count of 0 stays 0.
                    post.setCommentCount(Math.max(0, post.getCommentCount() - 1));
                    postDetailActivity.commentAdapter.setPost(postDetailActivity.post);
                }
                break;
            default:
                RobotMemoryActivity robotMemoryActivity = (RobotMemoryActivity) this.secondary;
                // loaded is cleared even when the activity is gone; the list is touched only while
                // it is alive.
                robotMemoryActivity.loaded = false;
                if (!robotMemoryActivity.isFinishing() && !robotMemoryActivity.isDestroyed()) {
                    robotMemoryActivity.memories.remove((RobotMemory) this.primary);
                    RobotMemoryActivity.renderMemories(robotMemoryActivity);
                }
                break;
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() consumes the body; a missing body becomes an empty string, which fails to parse
        // and keeps the defaults.
        String body = response.body() != null ? response.body().string() : "";
        String url = "";
        String type = "image";
        try {
            JSONObject jsonObject = new JSONObject(body);
            // url stays empty unless ok is true, and parse errors are only logged, so control
            // always reaches the UI dispatch below.
            if (Boolean.TRUE.equals(Boolean.valueOf(jsonObject.optBoolean("ok", false)))) {
                url = jsonObject.optString("url", "");
                type = jsonObject.optString("type", "image");
            }
        } catch (Exception e) {
            Log.e("CustomerService", "解析上传响应失败: " + e.getMessage() + " body=" + body);
        }
        CustomerServiceActivity customerServiceActivity = (CustomerServiceActivity) this.secondary;
        String mediaUrl = CustomerServiceActivity.resolveUrl(url);
        boolean isVideoType = "video".equals(type);
        ChatMessage chatMessage = (ChatMessage) this.primary;
        // A message already marked as video stays video even when the server reports another type.
        boolean isVideo = isVideoType || chatMessage.isVideo();
        // An empty resolved URL is treated as a failed upload and handled by ChatMessageSendTask variant 0.
        if (mediaUrl.isEmpty()) {
            customerServiceActivity.runOnUiThread(new ChatMessageSendTask(this, chatMessage, 0));
        } else {
            customerServiceActivity.runOnUiThread(new UiUpdateTask(this, isVideo, chatMessage, mediaUrl, 0));
        }
    }

    @Override
    public void onThumbnailReady(byte[] thumbnailData) {
        Log.d("DialogueTranslationActivity", "Azure TTS 合成成功，开始播放: " + ((String) this.primary));
        com.pelverex.ai.TaskRunnable task = new com.pelverex.ai.TaskRunnable(this, 10, thumbnailData);
        ((DialogueTranslationActivity) this.secondary).runOnUiThread(task);
    }

    @Override
    public void onResult(String resultText) {
        long currentTimeMillis = System.currentTimeMillis();
        CombinedResultActivity id = (CombinedResultActivity) this.secondary;
        Log.e("CombinedResultActivity", "⏱ 思维导图生成失败! 耗时 " + ((currentTimeMillis - id.pendingTimestamp) / 1000) + "s, 错误: " + resultText);
        String rawResult = (String) ((L4.ComponentHolder) this.primary).tertiary;
        if (rawResult != null && !rawResult.isEmpty()) {
            try {
                JsonObject root = new Gson().fromJson(rawResult, JsonObject.class);
                if (root.has("Summarization") && root.get("Summarization").isJsonObject()) {
                    JsonObject asJsonObject = root.get("Summarization").getAsJsonObject();
                    if (asJsonObject.has("MindMapSummary") && asJsonObject.get("MindMapSummary").isJsonArray()) {
                        // Gson writes compact JSON by default, so whitespace inside string values,
                        // such as "a b", is kept as it is.
                        id.mindmapJson = new Gson().toJson(asJsonObject.get("MindMapSummary").getAsJsonArray());
                        Log.i("CombinedResultActivity", "使用Tingwu思维导图JSON作为兜底，长度: " + id.mindmapJson.length());
                        File file = id.audioFile;
                        if (file != null) {
                            // The fallback is saved in the background only when an audio file
                            // exists, using TaskRunnable variant 9 with the activity.
                            id.runInBackground(new app.receiver.TaskRunnable(9, id, file.getAbsolutePath(), id.mindmapJson));
                        }
                    }
                }
            } catch (Exception e) {
                com.baidu.mapapi.map.f_2.t(e, new StringBuilder("回退到Tingwu思维导图失败: "), "CombinedResultActivity");
            }
        }
        id.runOnUiThread(new CombinedResultTask(this, 0));
    }

    @Override
    public void onFinished() {
        Log.w("MainActivity", "拍照超时，尝试使用最新图片兜底");
        DeviceConnectHandler receiver = (DeviceConnectHandler) this.primary;
        receiver.startCapture();
        String imagePath = (String) receiver.key;
        String deviceName = (String) receiver.label;
        MainActivity mainActivity = (MainActivity) this.secondary;
        if (imagePath != null && deviceName != null) {
            Log.w("MainActivity", "超时兜底命中最新图片，按带图方式跳转: " + imagePath);
            MainActivity.openRecognitionWithImage(mainActivity, imagePath, deviceName);
            return;
        }
        MainActivity.openRecognitionWithoutImage(mainActivity);
    }

    @Override
    public void onFailure2(String errorMessage) {
        long currentTimeMillis = System.currentTimeMillis();
        CombinedResultActivity id = (CombinedResultActivity) this.secondary;
        Log.i("CombinedResultActivity", "⏱ 思维导图生成成功! 耗时 " + ((currentTimeMillis - id.pendingTimestamp) / 1000) + "s, 长度: " + errorMessage.length());
        id.mindmapJson = errorMessage;
        File file = id.audioFile;
        if (file != null) {
            id.runInBackground(new app.receiver.TaskRunnable(13, this, file.getAbsolutePath(), errorMessage));
        }
        id.runOnUiThread(new CombinedResultTask(this, 1));
    }

    @Override
    public void onError2(String errorMessage) {
        switch (this.kind) {
            case 26:
                Toast.makeText((PostDetailActivity) this.secondary, "删除失败: " + errorMessage, Toast.LENGTH_SHORT).show();
                break;
            default:
                RobotMemoryActivity id = (RobotMemoryActivity) this.secondary;
                id.loaded = false;
                if (!id.isFinishing() && !id.isDestroyed()) {
                    C.PrefixLog.error("删记忆失败: ", errorMessage, "RobotMemory");
                    Toast.makeText(id, "没删成功，检查网络后重试", Toast.LENGTH_SHORT).show();
                    break;
                }
                break;
        }
    }
}
