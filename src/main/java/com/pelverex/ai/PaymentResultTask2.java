/*
 * Runs the three steps of an Alipay payment, with the index picking the step and each step
 * building the next. Step 0 checks the pre-order response and starts step 1 on a new thread. Step
 * 1 makes the blocking SDK call and posts step 2 to the UI thread with the result map. Step 2
 * reads resultStatus and either opens the success screen, finishes on a pending result, or
 * restores the pay button. The activity's paying flag is true from the start of step 1 until step
 * 2 begins.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.baidu.mapapi.map.f_2;

import java.util.Map;

import org.json.JSONObject;

public final class PaymentResultTask2 implements Runnable {
    public final int index;
    public final PaymentStepCallback owner;
    /**
     * Holds the response JSON string in step 0, the order string in step 1 and the SDK result map
     * in step 2.
     */
    public final Object payload;
    public final double amount;
    public final TextView view;

    public PaymentResultTask2(PaymentStepCallback paymentStepCallback, Object obj, double d, TextView textView, int i) {
        this.index = i;
        this.owner = paymentStepCallback;
        this.payload = obj;
        this.amount = d;
        this.view = textView;
    }

    @Override
    public final void run() {
        Object obj = this.payload;
        switch (this.index) {
            case 0:
                // Parse the pre-order response and launch the Alipay SDK on a worker thread
                String str = (String) obj;
                double d = this.amount;
                TextView textView = this.view;
                PaymentStepCallback paymentStepCallback = this.owner;
                ProductDetailActivity productDetailActivity = paymentStepCallback.activity;
                try {
                    JSONObject jSONObject = new JSONObject(str);
                    // A response counts as good only if success is true and data is not empty;
                    // anything else falls through to the failure toast.
                    if (jSONObject.optBoolean("success", false)) {
                        String optString = jSONObject.optString("data", "");
                        if (!optString.isEmpty()) {
                            Log.d("ProductDetail", "【支付宝5/5】支付宝预下单成功，拉起SDK | orderNo=" + productDetailActivity.currentOrderNo);
                            productDetailActivity.addressDialog.dismiss();
                            // The payment dialog is dismissed and payTaskRunning is set before the thread
                            // starts, so the flag is already up when the SDK is called.
                            productDetailActivity.payTaskRunning.set(true);
                            new Thread(new PaymentResultTask2(paymentStepCallback, optString, d, textView, 1)).start();
                            return;
                        }
                    }
                    Log.w("ProductDetail", "【支付宝5/5】支付宝预下单返回失败 | resp=" + str);
                    Toast.makeText(productDetailActivity, "支付请求失败", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    f_2.t(e, new StringBuilder("【支付宝5/5】支付宝预下单解析异常 | error="), "ProductDetail");
                    Toast.makeText(productDetailActivity, "解析失败", Toast.LENGTH_SHORT).show();
                }
                int i = ProductDetailActivity.DEFAULT_STATE;
                // Reached after both the failure toast and a parse exception, so the button is
                // usable again whenever step 1 never starts.
                productDetailActivity.resetPayState(textView);
                return;
            case 1:
                // Blocking SDK call; the result is handled back on the UI thread
                Map<String, String> payV2 = new PayTask(this.owner.activity).payV2((String) obj, true);
                this.owner.activity.runOnUiThread(new PaymentResultTask2(this.owner, payV2, this.amount, this.view, 2));
                return;
            default:
                ProductDetailActivity productDetailActivity2 = this.owner.activity;
                // payTaskRunning is cleared before any branch, so every result path ends the in-flight
                // state.
                productDetailActivity2.payTaskRunning.set(false);
                Map map = (Map) obj;
                String str2 = (String) map.get("resultStatus");
                Log.d("ProductDetail", LogHelper.AppLogger.builderOf("【支付宝5/5】支付宝SDK返回 | resultStatus=", str2, " | orderNo=").append(productDetailActivity2.currentOrderNo).toString());
                // 9000 is handled as success. 8000 and 6004 close the screen with a processing
                // message and leave the button as it is. 6001 is handled as a cancel, and every
                // other code, or none, as a failure; both of these restore the button.
                if (!"9000".equals(str2)) {
                    if (!"8000".equals(str2) && !"6004".equals(str2)) {
                        if ("6001".equals(str2)) {
                            LogHelper.AppLogger.appendAndLog(new StringBuilder("【支付结果】用户取消支付 | orderNo="), productDetailActivity2.currentOrderNo, "ProductDetail");
                            Toast.makeText(productDetailActivity2, "支付已取消", Toast.LENGTH_SHORT).show();
                            productDetailActivity2.resetPayState(this.view);
                            return;
                        }
                        Log.w("ProductDetail", LogHelper.AppLogger.builderOf("【支付结果】支付失败 | resultStatus=", str2, " | memo=").append((String) map.get("memo")).append(" | orderNo=").append(productDetailActivity2.currentOrderNo).toString());
                        Toast.makeText(productDetailActivity2, "支付失败", Toast.LENGTH_SHORT).show();
                        productDetailActivity2.resetPayState(this.view);
                        return;
                    }
                    LogHelper.AppLogger.appendAndLog(LogHelper.AppLogger.builderOf("【支付结果】支付处理中 | resultStatus=", str2, " | orderNo="), productDetailActivity2.currentOrderNo, "ProductDetail");
                    Toast.makeText(productDetailActivity2, "支付处理中", Toast.LENGTH_SHORT).show();
                    productDetailActivity2.finish();
                    return;
                }
                LogHelper.AppLogger.appendAndLog(new StringBuilder("【支付结果】支付成功 → 跳转OrderSuccessActivity | orderNo="), productDetailActivity2.currentOrderNo, "ProductDetail");
                Toast.makeText(productDetailActivity2, "支付成功", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent(productDetailActivity2, OrderSuccessActivity.class);
                intent.putExtra("orderNumber", productDetailActivity2.currentOrderNo);
                // The amount goes out with two decimals, so 12.5 becomes 12.50.
                intent.putExtra("totalAmount", String.format("%.2f", Double.valueOf(this.amount)));
                productDetailActivity2.startActivity(intent);
                productDetailActivity2.finish();
                return;
        }
    }
}
