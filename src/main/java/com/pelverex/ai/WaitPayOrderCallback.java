/*
 * Receives OkHttp results for WaitPayOrderActivity: mode 0 handles the payment-creation call, and
 * any other mode handles loading the order list. Callbacks arrive off the main thread, so every UI
 * effect goes through runOnUiThread or the activity's static postMessage. A successful payment
 * reply starts its own thread for PaymentResultRunnable. Bad status codes, wrong content types and
 * JSON errors end in a message to the user instead of an exception.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.model.Order;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

// WaitPayOrderActivity 的 OkHttp 回调：mode 0 处理支付创建，其余处理订单列表加载
public final class WaitPayOrderCallback implements Callback {
    public final int mode;
    public final WaitPayOrderActivity activity;

    public /* synthetic */ WaitPayOrderCallback(WaitPayOrderActivity waitPayOrderActivity, int i) {
        this.mode = i;
        this.activity = waitPayOrderActivity;
    }

    @Override // okhttp3.Callback
    public final void onFailure(Call call, IOException iOException) {
        switch (this.mode) {
            case 0:
                {
                    // The IOException is handed to the UI thread inside DispatchRunnable3 with
                    // selector 23. Unlike the default branch, nothing is logged here.
                    activity.runOnUiThread(new DispatchRunnable3(this, 23, iOException));
                    return;
                }
                default:
                // Order-list failures are logged and then shown to the user as a generic network
                // message.
                com.baidu.mapapi.map.f_2.s(iOException, new StringBuilder("网络请求异常: "), "WaitPayOrder");
                WaitPayOrderActivity.showMessage(activity, "网络异常，请检查网络后重试");
                return;
        }
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        boolean isSuccessful;
        WaitPayOrderActivity waitPayOrderActivity;
        switch (this.mode) {
            case 0:
                waitPayOrderActivity = activity;

                // A missing body becomes an empty string, which new JSONObject rejects, so that
                // case ends in the JSONException branch.
                String string = response.body() != null ? response.body().string() : "";
                try {
                    JSONObject jSONObject = new JSONObject(string);
                    // A missing success field counts as failure, and the reply's message, or a
                    // default text, is passed to PaymentResultRunnable mode 0.
                    if (!jSONObject.optBoolean("success", false)) {
                        final String optString = jSONObject.optString("message", "支付创建失败");
                        waitPayOrderActivity.runOnUiThread(new PaymentResultRunnable(this, optString, 0));
                        return;
                    } else {
                        String optString2 = jSONObject.optString("data", "");
                        // A success reply whose data is missing or empty is still treated as an
                        // error and reported by PayErrorToastRunnable mode 0.
                        if (optString2.isEmpty()) {
                            waitPayOrderActivity.runOnUiThread(new PayErrorToastRunnable(this, 0));
                            return;
                        } else {
                            // The data string is handled on a new thread, separate from both the
                            // callback thread and the UI thread.
                            new Thread(new PaymentResultRunnable(this, optString2, 1)).start();
                            return;
                        }
                    }
                } catch (JSONException e) {
                    waitPayOrderActivity.runOnUiThread(new PayErrorToastRunnable(this, 1));
                    return;
                }
            default:
                // A non-2xx status stops here before the body is read.
                isSuccessful = response.isSuccessful();

                waitPayOrderActivity = activity;

                if (!isSuccessful) {
                    response.close();
                    WaitPayOrderActivity.showMessage(waitPayOrderActivity, "服务端响应异常");
                    return;
                }
                String header = response.header("Content-Type");
                // Content-Type must contain application/json. For example, a text/html reply is
                // logged and reported instead of parsed.
                if (header == null || !header.contains("application/json")) {
                    Log.e("WaitPayOrder", "响应类型异常: " + header);
                    response.close();
                    WaitPayOrderActivity.showMessage(waitPayOrderActivity, "服务端返回异常，请联系客服");
                    return;
                } else {
                    // Parsing runs on the callback thread, and only the resulting list crosses to
                    // the UI thread through DispatchRunnable3 selector 24.
                    final ArrayList parseOrderList = Order.parseOrderList(response.body().string());

                    waitPayOrderActivity.runOnUiThread(new DispatchRunnable3(this, 24, parseOrderList));
                    return;
                }
        }
    }
}
