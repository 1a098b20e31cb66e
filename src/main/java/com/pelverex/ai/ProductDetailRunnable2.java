/*
 * Runs steps of the product payment flow, chosen by action. Actions 0 and 1 call startPayment with
 * the saved TextView and amount, reaching ProductDetailActivity either directly or through a
 * PaymentStepCallback. Any other action builds the add-to-order JSON and posts it with the
 * activity's OkHttp client. It enqueues a PaymentStepCallback with step 3, so the flow continues
 * when the response arrives.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.TextView;

import com.pelverex.ai.service.App;
import com.pelverex.ai.util.AppConstants;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONObject;

public final class ProductDetailRunnable2 implements Runnable {
    public final int action;
    /**
     * The type depends on the action: a ProductDetailActivity for 0 and a PaymentStepCallback
     * otherwise. A wrong pairing throws ClassCastException.
     */
    public final Object target;
    public final TextView view;
    public final double amount;

    public ProductDetailRunnable2(Object obj, TextView textView, double d, int i) {
        this.action = i;
        this.target = obj;
        this.view = textView;
        this.amount = d;
    }

    @Override
    public final void run() {
        int i = this.action;
        double d = this.amount;
        TextView textView = this.view;
        Object obj = this.target;
        switch (i) {
            case 0: {
                int defaultCode = ProductDetailActivity.INITIAL_STATE;
                ((ProductDetailActivity) obj).startAlipayPay(textView, d);
                return;
            }
            case 1: {
                PaymentStepCallback paymentStepCallback = (PaymentStepCallback) obj;
                paymentStepCallback.getClass();
                int defaultCode = ProductDetailActivity.INITIAL_STATE;
                paymentStepCallback.activity.startAlipayPay(textView, d);
                return;
            }
            default: {
                PaymentStepCallback paymentStepCallback = (PaymentStepCallback) obj;
                int defaultCode = ProductDetailActivity.INITIAL_STATE;
                ProductDetailActivity productDetailActivity = paymentStepCallback.activity;
                // The button text changes before the request is sent, so the user sees that the
                // order is being submitted.
                textView.setText("提交订单...");
                String itsid = App.getInstance().getItsid();
                String weChatUrl = AppConstants.weChatUrl;
                String url = "https://shop.example/jy/go/phone.aspx?mbid=10604&ituid=116&itsid=" + itsid;
                // MCODE prefers the SKU code and falls back to the product code when the SKU code
                // is null or empty.
                String mcode = (productDetailActivity.product.getSelectedSkuCode() == null || productDetailActivity.product.getSelectedSkuCode().isEmpty()) ? productDetailActivity.product.getId() : productDetailActivity.product.getSelectedSkuCode();
                JSONObject jSONObject = new JSONObject();
                // Failures while filling the JSON are swallowed, so the request can go out with
                // only some keys set.
                try {
                    jSONObject.put("MCODE", mcode);
                    jSONObject.put("NUM", String.valueOf(productDetailActivity.quantity));
                    jSONObject.put("UNITID", "1");
                    jSONObject.put("add", "");
                    jSONObject.put("img", "");
                    if (productDetailActivity.product.getSelectedSkuCode() != null) {
                        jSONObject.put("skucode", productDetailActivity.product.getSelectedSkuCode());
                    }
                    if (productDetailActivity.product.getSelectedSpecDesc() != null) {
                        jSONObject.put("spec", productDetailActivity.product.getSelectedSpecDesc());
                    }
                } catch (Exception unused) {
                }
                Log.d("ProductDetail", LogHelper.AppLogger.newBuilder("【支付2/5】添加商品到订单 | mcode=", mcode, " | sku=").append(productDetailActivity.product.getSelectedSkuCode()).append(" | spec=").append(productDetailActivity.product.getSelectedSpecDesc()).append(" | qty=").append(productDetailActivity.quantity).toString());
                // The call is asynchronous. The view and amount travel into the callback, so the
                // next step can update the same button and charge the same sum.
                productDetailActivity.httpClient.newCall(new Request.Builder().url(url).post(RequestBody.create(jSONObject.toString(), MediaType.parse("application/json"))).build()).enqueue(new PaymentStepCallback(productDetailActivity, textView, d, 3));
                return;
            }
        }
    }
}
