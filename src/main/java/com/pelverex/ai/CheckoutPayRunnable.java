/*
 * Runs on behalf of a CheckoutActivity, with kind choosing the work: it either reports a failed
 * checkout step or starts the payment pre-order request. Kind 0 and any unlisted kind show a toast
 * and call resetSubmitState. Kind 1 uses WeChat Pay when the activity's wxPayStarted flag is set
 * and Alipay otherwise. Both payment paths show a progress stage, build a subject from the product
 * list and post a JSON body with the order number and amount through the activity's shared
 * httpClient. The reply goes to a new CheckoutCallback with kind 5 for WeChat and 4 for Alipay.
 */
package com.pelverex.ai;

import android.util.Log;

import com.pelverex.ai.util.AppConstants;

public final class CheckoutPayRunnable implements Runnable {
    /**
     * The callback whose activity field supplies the CheckoutActivity that every branch works on.
     */
    public final CheckoutCallback owner;
    /**
     * Selects the branch in run(): 0 means the order is not ready yet, 1 starts payment, and any
     * other value reports a network failure.
     */
    public final int kind;

    public CheckoutPayRunnable(CheckoutCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        CheckoutCallback owner = this.owner;
        switch (kind) {
            case 0:
                {
                    // Shows the order-still-being-created message, then resets the submit state so
                    // checkout can be submitted again.
                    com.pelverex.ai.CheckoutActivity checkoutActivity0 = owner.activity;
                    android.widget.Toast.makeText(checkoutActivity0, "订单创建中，请稍后重试", android.widget.Toast.LENGTH_LONG).show();
                    checkoutActivity0.resetSubmitState();
                    return;
                }
            case 1:
                {
                    com.pelverex.ai.CheckoutActivity checkoutActivity1 = owner.activity;
                    // The channel is chosen from this flag alone; false falls through to Alipay as
                    // the default.
                    if (checkoutActivity1.wxPayStarted) {
                        // ---- 微信支付 ----
                        checkoutActivity1.runOnUiThread(new com.pelverex.ai.CheckoutProgressRunnable(checkoutActivity1, 3));

                        // Subject rule: an empty list keeps the default, one product uses its
                        // name, and several products use the first name plus 等 and the count. For
                        // example, three items with first name Tea give Tea等3件. A null or empty
                        // first name falls back to the default text.
                        String subject = "示例商品";
                        if (checkoutActivity1.productList.size() == 1) {
                            String name = checkoutActivity1.productList.get(0).getName();
                            if (name != null && !name.isEmpty()) subject = name;
                        } else if (!checkoutActivity1.productList.isEmpty()) {
                            String first = checkoutActivity1.productList.get(0).getName();
                            subject = (first != null && !first.isEmpty() ? first : subject)
                                    + "等" + checkoutActivity1.productList.size() + "件";
                        }
                        // If building the body fails, the user sees a parameter-error toast, the
                        // submit state is reset and no request is sent.
                        org.json.JSONObject body = new org.json.JSONObject();
                        try {
                            body.put("OutTradeNo", checkoutActivity1.orderNo);
                            // The amount is sent as a two-decimal string, so 12.5 becomes "12.50".
                            body.put("TotalAmount", String.format(java.util.Locale.US, "%.2f", checkoutActivity1.totalAmount));
                            body.put("Subject", subject);
                            // Only the WeChat body carries Body, and it repeats the subject.
                            body.put("Body", subject);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                            android.widget.Toast.makeText(checkoutActivity1, "支付参数错误，请重试", android.widget.Toast.LENGTH_SHORT).show();
                            checkoutActivity1.resetSubmitState();
                            return;
                        }
                        String url = AppConstants.weChatUrl;
                        okhttp3.Request request = new okhttp3.Request.Builder()
                                .url("https://pay.shop.example/PayAPI/api/wechatpay/create")
                                .post(okhttp3.RequestBody.create(body.toString(),
                                        okhttp3.MediaType.parse("application/json")))
                                .build();
                        // enqueue returns at once; the response or failure is delivered to
                        // CheckoutCallback kind 5 on OkHttp's thread.
                        checkoutActivity1.httpClient.newCall(request)
                                .enqueue(new com.pelverex.ai.CheckoutCallback(checkoutActivity1, 5));
                    } else {
                        // ---- 支付宝支付（默认）----
                        checkoutActivity1.runOnUiThread(new com.pelverex.ai.CheckoutProgressRunnable(checkoutActivity1, 2));

                        // Same subject rule as the WeChat branch.
                        String subject = "示例商品";
                        if (checkoutActivity1.productList.size() == 1) {
                            String name = checkoutActivity1.productList.get(0).getName();
                            if (name != null && !name.isEmpty()) {
                                subject = name;
                            }
                        } else if (!checkoutActivity1.productList.isEmpty()) {
                            String first = checkoutActivity1.productList.get(0).getName();
                            subject = (first != null && !first.isEmpty() ? first : subject) + "等"
                                    + checkoutActivity1.productList.size() + "件";
                        }
                        org.json.JSONObject body = new org.json.JSONObject();
                        try {
                            // The Alipay body has the same order number, amount and subject, but
                            // no Body field.
                            body.put("OutTradeNo", checkoutActivity1.orderNo);
                            body.put("TotalAmount", String.format(java.util.Locale.US, "%.2f", checkoutActivity1.totalAmount));
                            body.put("Subject", subject);
                        } catch (org.json.JSONException e) {
                            e.printStackTrace();
                            android.widget.Toast.makeText(checkoutActivity1, "支付参数错误，请重试", android.widget.Toast.LENGTH_SHORT).show();
                            checkoutActivity1.resetSubmitState();
                            return;
                        }
                        String url = AppConstants.alipayCreateUrl;
                        // Logs the order number and the formatted amount that are about to be
                        // sent.
                        Log.d("Checkout", "【结算5/5】请求支付宝预下单 | orderNo=" + checkoutActivity1.orderNo
                                + " | amount=" + String.format("%.2f", checkoutActivity1.totalAmount));
                        okhttp3.Request request = new okhttp3.Request.Builder()
                                .url(url)
                                .post(okhttp3.RequestBody.create(body.toString(),
                                        okhttp3.MediaType.parse("application/json")))
                                .build();
                        // The Alipay reply is handled by CheckoutCallback kind 4.
                        checkoutActivity1.httpClient.newCall(request)
                                .enqueue(new com.pelverex.ai.CheckoutCallback(checkoutActivity1, 4));
                    }
                    return;
                }
            default:
                {
                    // Any kind other than 0 or 1 is treated as a network error, followed by the
                    // same reset as kind 0.
                    com.pelverex.ai.CheckoutActivity checkoutActivity = owner.activity;
                    android.widget.Toast.makeText(checkoutActivity, "网络异常，请重试", android.widget.Toast.LENGTH_SHORT).show();
                    checkoutActivity.resetSubmitState();
                    return;
                }
        }
    }
}
