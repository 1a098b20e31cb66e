/*
 * Bundles several unrelated callbacks on one object: it builds a follow-up question prompt from a
 * VisualMemory, keeps a card drawable's shadow padding in step with its CardView, converts camera
 * sizes and picks the largest, creates containers by kind, and performs a one-time load into the
 * shared state of Checks. The kind field is fixed at construction and is read only by construct();
 * every other method ignores it. The BLE, HTTP and result callbacks do nothing, return fixed
 * values or only log. Apart from Checks and the card objects passed in, nothing is kept between
 * calls.
 */
package app.ai.assist;

import AppLog.AppLogger;

import android.animation.ValueAnimator;
import android.hardware.Camera;

import androidx.cardview.widget.CardView;
import androidx.lifecycle.ClearableViewModel;
import androidx.lifecycle.ViewModelCreator;

import app.speech.Checks;
import app.wake.support.VisualMemory;

import ble.BleInterface;

import camera.params.Size2;
import camera.selector.ActionListener;
import camera.selector.ComparatorHolder;

import card.CardDrawable;
import card.CardMath;

import com.baidu.mapapi.map.f_2;
import com.melnovel.melnovel.protocols.ble.BleDevice;
import com.pelverex.ai.DispatchingCallback;
import com.pelverex.ai.service.ResultListener;
import com.pelverex.ai.util.HttpCallback;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.internal.ObjectConstructor;

import upstream.DataCallback;

import viewmodel.ViewModelFactory;

public final class ChatHelper implements ActionListener, DataCallback, ViewModelCreator, ResultListener, HttpCallback, ObjectConstructor, BleInterface {
    /**
     * Set by the constructor: 3 for the no-argument one, 8 for the animator one, or the given
     * value; only construct() reads it.
     */
    public final int kind;
    public static ChatHelper INSTANCE;


    /**
     * 构建带上下文的提示词
     */
    public static String buildPrompt(VisualMemory visualMemory, String question) {
        // The prompt is built in a fixed order: role line, remembered object name, remembered
        // description, round count, the new question, then the answering rules. visualMemory must
        // not be null, or the field reads throw.
        StringBuilder prompt = new StringBuilder();
        prompt.append("你是一个AI眼镜助手。用户刚才看到了一样东西，现在在追问。\n\n");

        // 使用已识别的物体名称
        String objectName = visualMemory.objectName;
        // Null and empty names both fall back to the placeholder, so the model never sees a blank
        // object line; the description gets the same treatment just below.
        if (objectName == null || objectName.isEmpty()) {
            objectName = "未知物体";
        }
        prompt.append("之前看到的是: ").append(objectName).append("\n");
        
        String description = visualMemory.description;
        if (description == null || description.isEmpty()) {
            description = "无";
        }
        prompt.append("之前的描述: ").append(description).append("\n");
        prompt.append("对话轮数: 第").append(visualMemory.rounds).append("轮追问\n\n");

        // The question is appended unchanged; a null question becomes the text "null" through
        // StringBuilder.
        prompt.append("用户现在问: ").append(question).append("\n\n");
        prompt.append("请基于你对这个物体的知识回答。不需要再描述物体本身。\n");
        prompt.append("回答简洁，不超过三句话。\n");
        prompt.append("如果你不确定用户的问题是否与之前看到的物体相关，请先礼貌确认。");

        return prompt.toString();
    }

    /**
     * The BLE callbacks are no-ops; only the two value-returning overloads below answer, and they
     * return fixed results.
     */
    @Override
    public void alpha(BleDevice device, int code, boolean flag) {

    }

    @Override
    public void alpha(BleDevice device, int code) {

    }

    @Override
    public void alpha(BleDevice device, List services) {

    }

    @Override
    public void alpha(BleDevice device, UUID service, UUID characteristic, byte[] data) {

    }

    @Override
    public void alpha(BleDevice device, UUID service, UUID characteristic, boolean flag) {

    }

    @Override
    public void alpha(BleDevice device, UUID service, boolean flag) {

    }

    @Override
    public boolean alpha(BleDevice device, boolean flag) {
        // Always reports true, whatever the device or flag.
        return true;
    }

    @Override
    public boolean alpha() {
        return false;
    }

    @Override
    public void onError2(String error) {
        AppLogger.info("上报已读失败（忽略）: ", error, "RobotChat");
    }

    @Override
    public void onText(String response) {
        AppLogger.info("用户操作记录成功: ", response, "HttpClientUtil");
    }

    @Override
    public void onPartialText(String error) {
        f_2.v("用户操作记录失败: ", error, "HttpClientUtil");
    }

    @Override
    public ClearableViewModel create(Class modelClass) {
        // Returns a fresh ViewModelFactory whatever class is requested, so each call yields a new
        // factory.
        return new ViewModelFactory();
    }

    /** 更新卡片阴影内边距，并按需重新设置内容边距 */
    public void updateElevation(DispatchingCallback holder, float elevation) {
        // holder.primary must be a CardDrawable and holder.secondary a CardView, or the casts
        // throw ClassCastException.
        CardDrawable cardDrawable = (CardDrawable) holder.primary;
        CardView cardView = (CardView) holder.secondary;
        boolean useCompatPadding = cardView.getUseCompatPadding();
        boolean preventCornerOverlap = cardView.getPreventCornerOverlap();
        // The drawable is touched only when the elevation or either CardView flag differs from
        // what it holds, so repeated calls with the same values skip the bounds update and redraw.
        if (elevation != cardDrawable.padding || cardDrawable.insetForPadding != useCompatPadding || cardDrawable.insetForRadius != preventCornerOverlap) {
            cardDrawable.padding = elevation;
            cardDrawable.insetForPadding = useCompatPadding;
            cardDrawable.insetForRadius = preventCornerOverlap;
            cardDrawable.updateBounds(null);
            cardDrawable.invalidateSelf();
        }

        // Without compat padding the content gets no inset at all, whatever the elevation.
        if (!cardView.getUseCompatPadding()) {
            holder.setContentBounds(0, 0, 0, 0);
            return;
        }

        CardDrawable cardDrawable2 = (CardDrawable) holder.primary;
        float shadow = cardDrawable2.padding;
        float radius = cardDrawable2.radius;
        // Padding is rounded up to whole pixels so content never overlaps the shadow, for example
        // a computed 4.2 becomes 5; left and right share xPadding, top and bottom share yPadding.
        int xPadding = (int) Math.ceil(CardMath.horizontalPadding(shadow, radius, cardView.getPreventCornerOverlap()));
        int yPadding = (int) Math.ceil(CardMath.verticalPadding(shadow, radius, cardView.getPreventCornerOverlap()));
        holder.setContentBounds(xPadding, yPadding, xPadding, yPadding);
    }

    // 将摄像头支持的尺寸列表转换为尺寸集合
    public static HashSet<Size2> toCameraSizes(List<Camera.Size> sizes) {
        // A null list throws in the loop; an empty list gives an empty set.
        HashSet<Size2> result = new HashSet<>();
        for (Camera.Size size : sizes) {
            result.add(new Size2(size.width, size.height));
        }
        return result;
    }

    // 按 kind 创建对应的容器实例
    @Override
    public Object construct() {
        // Any kind other than 12 falls to the default branch and gets an ArrayDeque, so kind 8
        // from the animator constructor also yields one.
        switch (this.kind) {
            default:
            case 3: {
                return new ArrayDeque();
            }
            case 12: {
                return new ConcurrentHashMap();
            }
        }
    }

    @Override
    public Object maxOf(Object collection) {
        Collection collection2 = (Collection)collection;
        // An empty collection gives null instead of letting Collections.max throw
        // NoSuchElementException. Otherwise the largest element under ComparatorHolder.INSTANCE is
        // returned, and every element must be a Size2.
        return collection2.isEmpty() ? null : Collections.max(collection2, ComparatorHolder.INSTANCE);
    }


    public ChatHelper() {
        kind = 3;

    }

    public ChatHelper(int[] values, ValueAnimator valueAnimator) {
        kind = 8;
    }

    public ChatHelper(int i) {
        kind = i;
    }

    // 只加载一次，结果写入 Checks 的共享状态
    @Override
    public void initOnce() throws IOException {
        // LOAD_LOCK lets only one caller load at a time; VALUE_LOCK guards initialized and offset
        // so readers holding just that lock see both set together.
        synchronized (Checks.LOAD_LOCK) {
            Object obj = Checks.VALUE_LOCK;
            synchronized (obj) {
                // A caller that waited on LOAD_LOCK while another finished loading returns here
                // instead of loading again.
                if (Checks.initialized) {
                    return;
                }
            }
            // The load runs outside VALUE_LOCK, so code that takes only VALUE_LOCK is not held up
            // meanwhile. If the load throws IOException, initialized stays false and a later call
            // tries again.
            long value = Checks.load();
            synchronized (obj) {
                Checks.offset = value;
                Checks.initialized = true;
            }
        }
    }

    @Override
    public void cancel() {
    }

    @Override
    public void onSuccess(Object result) {
        // The result is only cast to Void: null passes, and any other object throws
        // ClassCastException.
        Void unused = (Void) result;
    }

}
