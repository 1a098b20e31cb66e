/*
 * OkHttp callback of a query whose reply is handed back to a screen, picked by kind:
 * 25 = express tracking for ExpressTrackActivity (second = cache preferences, third = cache key;
 * a good reply is cached with its time and shown, failures show ExpressTrackErrorRunnable),
 * 28 = the refund state of one order for WaitShipActivity (second = the countdown run when this
 * order is done, third = the order, which receives refund_no / refund_status / refund_type).
 */
package com.pelverex.ai;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import com.pelverex.ai.model.Order;
import com.pelverex.ai.util.AppUtils;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class RefundQueryHolder implements Callback {
    public final int kind;
    public final Object target;
    public final Object second;
    public final Object third;

    public RefundQueryHolder(int kind, Object target, Object second, Object third) {
        this.kind = kind;
        this.target = target;
        this.second = second;
        this.third = third;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        switch (kind) {
            case 25:
                Log.e("ExpressTrackActivity", "物流查询失败: " + e.getMessage());
                ((Activity) target).runOnUiThread(new ExpressTrackErrorRunnable(this, 2));
                return;
            case 28:
                Log.w("WaitShip", "退款状态查询失败: " + e.getMessage());
                ((Runnable) second).run();
                return;
            case 26:
                onReturnTrackReply(false, "");
                return;
            default:
                Log.w("RefundQueryHolder", "请求失败: " + e.getMessage());
        }
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        String body = response.body() != null ? response.body().string() : "";
        switch (kind) {
            case 25:
                onTrackReply(response.isSuccessful(), body);
                return;
            case 28:
                onRefundReply(response.isSuccessful(), body);
                return;
            case 26:
                onReturnTrackReply(response.isSuccessful(), body);
                return;
            default:
                response.close();
        }
    }

    private void onTrackReply(boolean ok, String body) {
        ExpressTrackActivity activity = (ExpressTrackActivity) target;
        if (!ok) {
            activity.runOnUiThread(new ExpressTrackErrorRunnable(this, 0));
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(body);
        } catch (Exception e) {
            activity.runOnUiThread(new ExpressTrackErrorRunnable(this, 1));
            return;
        }
        String cacheKey = (String) third;
        ((SharedPreferences) second).edit()
                .putString(cacheKey, body)
                .putLong(cacheKey + "_time", System.currentTimeMillis())
                .apply();
        activity.runOnUiThread(() -> activity.handleResponse(json));
    }

    private void onRefundReply(boolean ok, String body) {
        Order order = (Order) third;
        try {
            if (ok) {
                JSONObject json = new JSONObject(AppUtils.sanitizeJsonNulls(body));
                order.setRefundNo(AppUtils.optStringOrEmpty(json, "refund_no"));
                order.setRefundStatus(AppUtils.optStringOrEmpty(json, "refund_status"));
                order.setRefundType(AppUtils.optStringOrEmpty(json, "refund_type"));
            }
        } catch (Exception e) {
            Log.w("WaitShip", "退款状态解析失败: " + e.getMessage());
        } finally {
            ((Runnable) second).run();
        }
    }

    /**
     * Kind 26: the return parcel's tracking, looked up before its waybill is submitted. A waybill
     * the express service knows is submitted with its company and traces; otherwise the query
     * button comes back with a message.
     */
    private void onReturnTrackReply(boolean ok, String body) {
        RefundDetailActivity activity = (RefundDetailActivity) target;
        android.widget.TextView button = (android.widget.TextView) second;
        JSONObject data = null;
        try {
            JSONObject json = new JSONObject(body);
            if (ok && json.optInt("code", -1) == 0) data = json.optJSONObject("data");
        } catch (Exception e) {
            Log.w("RefundDetail", "退货物流解析失败: " + e.getMessage());
        }
        JSONObject track = data;
        activity.runOnUiThread(() -> {
            if (track == null) {
                button.setText("查询物流");
                button.setEnabled(true);
                android.widget.Toast.makeText(activity, "未查到该快递单号的物流信息", android.widget.Toast.LENGTH_SHORT).show();
                return;
            }
            RefundDetailActivity.submitReturnExpress(activity, (String) third, track.optString("expressCode", ""),
                    track.optString("expressCompany", ""), track.toString(), button);
        });
    }
}
