/*
 * Drives one step of an Alipay order payment for the wait-pay screen, chosen by the action code.
 * Code 0 shows the payload as a toast. Code 1 passes the payload as the order string to
 * PayTask.pay and hands the returned result back through runOnUiThread as a new task with code 2.
 * Code 2 turns that result into a toast. Only a successful payment also reloads the order list, so
 * the toast and the reload both happen on the UI thread.
 */
package com.pelverex.ai;

import android.app.Activity;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import org.json.JSONException;
import org.json.JSONObject;

public final class PaymentResultRunnable implements Runnable {
    public final int action;
    public final WaitPayOrderCallback owner;
    public final String payload;

    public PaymentResultRunnable(WaitPayOrderCallback waitPayOrderCallback, String payload, int i) {
        this.action = i;
        this.owner = waitPayOrderCallback;
        this.payload = payload;
    }

    @Override
    public final void run() {
        WaitPayOrderCallback waitPayOrderCallback = this.owner;
        String payload = this.payload;
        switch (this.action) {
            case 0:
                Toast.makeText(waitPayOrderCallback.activity, payload, Toast.LENGTH_SHORT).show();
                break;
            case 1:
                Activity activity = waitPayOrderCallback.activity;
                // The string returned by pay becomes the payload of the follow-up task, so code 2
                // always parses what pay returned.
                activity.runOnUiThread(new PaymentResultRunnable(waitPayOrderCallback, new PayTask(activity).pay(payload, true), 2));
                break;
            default:
                int i = WaitPayOrderActivity.DEFAULT_CODE;
                WaitPayOrderActivity waitPayOrderActivity = waitPayOrderCallback.activity;
                String status = "";
                try {
                    JSONObject jsonObject = new JSONObject(payload);
                    String resultStatus = jsonObject.optString("resultStatus", "");
                    int c;
                    // resultStatus is mapped to a small code so the branches below share one
                    // check: 9000 gives 0, 8000 gives 1, 6004 gives 2, 6001 gives 3, and anything
                    // else gives -1.
                    switch (resultStatus) {
                        case "6001":
                            c = 3;
                            break;
                        case "6004":
                            c = 2;
                            break;
                        case "8000":
                            c = 1;
                            break;
                        case "9000":
                            c = 0;
                            break;
                        default:
                            c = -1;
                            break;
                    }
                    // Codes 1 and 2 share the pending message. Code -1 shows the result's memo
                    // text, or a generic failure text when memo is absent. Only code 0 reloads the
                    // orders.
                    if (c != 0) {
                        if (c == 1 || c == 2) {
                            Toast.makeText(waitPayOrderActivity, "支付处理中，稍后可在订单列表中查看", Toast.LENGTH_SHORT).show();
                        } else if (c == 3) {
                            Toast.makeText(waitPayOrderActivity, "您已取消支付", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(waitPayOrderActivity, jsonObject.optString("memo", "支付失败"), Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(waitPayOrderActivity, "支付成功！", Toast.LENGTH_SHORT).show();
                        waitPayOrderActivity.loadOrders();
                    }
                    return;
                } catch (JSONException e) {
                    // Fall back to the "key=value;key=value" result format
                    for (String pair : payload.split(";")) {
                        // The limit of 2 keeps any further '=' inside the value. For example,
                        // "resultStatus=9000;memo=x" yields key resultStatus with value 9000 at
                        // the first pair, and the loop stops there.
                        String[] split = pair.split("=", 2);
                        if (split.length == 2 && split[0].equals("resultStatus")) {
                            status = split[1];
                            break;
                        }
                    }
                    // Unlike the JSON path, this path has no pending case. Any status other than
                    // 9000 or 6001, or no status found at all, shows the retry failure toast.
                    if ("9000".equals(status)) {
                        Toast.makeText(waitPayOrderActivity, "支付成功！", Toast.LENGTH_SHORT).show();
                        waitPayOrderActivity.loadOrders();
                        return;
                    } else if ("6001".equals(status)) {
                        Toast.makeText(waitPayOrderActivity, "您已取消支付", Toast.LENGTH_SHORT).show();
                        return;
                    } else {
                        Toast.makeText(waitPayOrderActivity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
        }
    }
}
