/*
 * Three modes share one owner and payload. Mode 0 shows the payload as a toast. Mode 1 passes it
 * to PayTask.pay, which returns the result string directly, and posts mode 2 with that result to
 * the UI thread. Mode 2 reads resultStatus and reports the outcome.
 */
package com.pelverex.ai;

import android.widget.Toast;

import com.alipay.sdk.app.PayTask;

import org.json.JSONObject;

/**
 * 支付宝支付任务：提示信息、调起支付及处理支付结果。
 */
public final class PaymentResultTask implements Runnable {
    public final OrderResponseCallback owner;
    public final String payload;
    public final int mode;

    public PaymentResultTask(OrderResponseCallback owner, String payload, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.payload = payload;
    }

    @Override
    public final void run() {
        OrderResponseCallback owner = this.owner;
        String payload = this.payload;
        switch (mode) {
        case 0:
            Toast.makeText(owner.activity, payload, Toast.LENGTH_SHORT).show();
            break;
        case 1:
            String result = new PayTask(owner.activity).pay(payload, true);
            owner.activity.runOnUiThread(new PaymentResultTask(owner, result, 2));
            break;
        default:
            int unused = OrderDetailActivity.NO_VALUE;
            OrderDetailActivity activity = owner.activity;
            String status = "";

            try {
                // JSON is tried first; if parsing fails, the payload is split on ";" and then on
                // "=" with a limit of 2, so "resultStatus=9000;memo=" gives "9000". When nothing
                // matches, status stays empty and ends in the failure toast.
                status = new JSONObject(payload).optString("resultStatus", "");
            } catch (Exception exception) {
                for (String part : payload.split(";")) {
                    String[] kv = part.split("=", 2);
                    if (kv.length == 2 && "resultStatus".equals(kv[0])) {
                        status = kv[1];
                        break;
                    }
                }
            }

            // 9000 sets result -1 and reloads the order; 8000 and 6004 count as still processing;
            // 6001 means cancelled; anything else shows the failure toast.
            if ("9000".equals(status)) {
                Toast.makeText(activity, "支付成功！", Toast.LENGTH_SHORT).show();
                activity.setResult(-1);
                activity.fetchOrder();
            } else if (!"8000".equals(status) && !"6004".equals(status)) {
                if ("6001".equals(status)) {
                    Toast.makeText(activity, "您已取消支付", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(activity, "支付失败，请重试", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(activity, "支付处理中，稍后可在订单列表中查看", Toast.LENGTH_SHORT).show();
            }
            break;
        }
    }
}
