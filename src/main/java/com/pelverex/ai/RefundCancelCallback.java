/*
 * Handles two network results for the refund detail screen. As a JsonCallback, onText treats the
 * cancel as successful: it removes the cached refund entry for the order, sets RESULT_OK and
 * closes the screen, while onPartialText only logs and reports the failure. As an OkHttp Callback,
 * onResponse parses the return-address reply. When an address is present it hands receiver, phone,
 * address and scopeId to the UI through an ActionRunnable2 of kind 3; onFailure only logs.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import com.pelverex.ai.util.AppUtils;
import com.pelverex.ai.util.JsonCallback;

import com.pelverex.ai.LogHelper;

/**
 * 退款详情的网络回调。
 * 取消退款：成功时清除本地缓存并关闭页面，失败时提示。
 * 退货地址查询：解析返回的退货信息并交给界面显示。
 */
public final class RefundCancelCallback implements Callback, JsonCallback {
    public final RefundDetailActivity activity;

    public RefundCancelCallback(RefundDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onText(String body) {
        LogHelper.logPrefixed("取消返回: ", body, "RefundDetail");
        // 清除本地缓存
        activity.getSharedPreferences("refund_cache", Context.MODE_PRIVATE)
                .edit().remove("refund_" + activity.orderNo).apply();
        // 通知上一页面刷新
        activity.setResult(Activity.RESULT_OK);
        Toast.makeText(activity, "已取消", Toast.LENGTH_SHORT).show();
        activity.finish();
    }

    @Override
    public void onPartialText(String body) {
        com.baidu.mapapi.map.f_2.v("取消失败: ", body, "RefundDetail");
        Toast.makeText(activity, "取消失败", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onFailure(Call call, IOException e) {
        com.baidu.mapapi.map.f_2.s(e, new StringBuilder("退货地址网络异常: "), "RefundDetail");
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        // string() consumes the response body, so the body is read only here; a missing body is
        // treated as empty.
        String geoBody = response.body() != null ? response.body().string() : "";
        LogHelper.logPrefixed("退货地址返回: ", geoBody, "RefundDetail");
        try {
            JSONObject geoJson = new JSONObject(AppUtils.sanitizeJsonNulls(geoBody));
            JSONArray values = geoJson.optJSONArray("value");
            // Only the first element of "value" is used; a missing array or a first element that
            // is not an object ends the method silently.
            JSONObject geo = values != null ? values.optJSONObject(0) : null;
            if (geo == null) return;
            String returnReceiver = geo.optString("returnReceiver", "");
            String returnPhone = geo.optString("returnPhone", "");
            String returnAddress = geo.optString("returnAddress", "");
            String scopeId = geo.optString("scopeId", "");
            // Without a return address nothing is shown, even if receiver, phone or scopeId are
            // present.
            if (TextUtils.isEmpty(returnAddress)) return;
            // The parsed strings go to the activity's UI thread inside the runnable instead of
            // being set on views here.
            activity.runOnUiThread(new ActionRunnable2(this,
                    returnReceiver, returnPhone, returnAddress, scopeId,
                    3));
        } catch (Exception e) {
            // Any parse error is logged and swallowed, so the screen simply shows no return
            // information.
            com.baidu.mapapi.map.f_2.t(e, new StringBuilder("退货地址解析失败: "), "RefundDetail");
        }
    }
}
