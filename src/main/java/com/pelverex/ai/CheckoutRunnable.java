/*
 * Drives two steps of checkout on the callback's activity. Type 0 posts every product in
 * productList as its own JSON request. Type 1 reports a failed order and resets the submit state.
 * Any other type posts the final order, built from the selected address, the remark and the total.
 * Type 0 builds a type 2 runnable up front and either runs it at once, when the list is empty, or
 * hands it to each per-product network callback together with a shared counter and the list size.
 * The final submit is answered by a new CheckoutCallback of type 2 on the same activity.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.CheckoutQueueManager;
import com.pelverex.ai.util.AppUtils;

import common.AppLogger;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckoutRunnable implements Runnable {
    /**
     * Selects the branch in run: 0 adds products, 1 handles a failed order, and every other value
     * submits the order.
     */
    public final int type;
    /**
     * Supplies the activity whose state every branch reads; its activity field is dereferenced
     * without a null check.
     */
    public final CheckoutCallback callback;

    public CheckoutRunnable(CheckoutCallback callback, int type) {
        this.type = type;
        this.callback = callback;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                // Built before the empty check so both paths lead to the same submit step; with no
                // products the order is submitted right away on the current thread.
                CheckoutRunnable runnable = new CheckoutRunnable(this.callback, 2);
                CheckoutActivity checkoutActivity = this.callback.activity;
                if (checkoutActivity.productList.isEmpty()) {
                    runnable.run();
                    return;
                }
                String url = "https://www.shop.example/jy/go/phone.aspx?mbid=10604&ituid=116&itsid=" + checkoutActivity.itsId;
                AppLogger.logInfo(checkoutActivity.productList.size(), "\u3010\u7ed3\u7b972/5\u3011\u6dfb\u52a0\u5546\u54c1\u5230\u8ba2\u5355 | total=", "Checkout");
                // A one-element array, so every callback enqueued below holds the same mutable
                // count instance; the list size is passed alongside it.
                int[] items = {0};
                int size = checkoutActivity.productList.size();
                for (Product p : checkoutActivity.productList) {
                    // A null or empty selected SKU falls back to the product id. For example,
                    // selected code "" with id "A1" sends MCODE "A1", while the skucode key below
                    // is still added as "" because that check only tests for null.
                    String skuCode = (p.getSelectedSkuCode() == null || p.getSelectedSkuCode().isEmpty()) ? p.getId() : p.getSelectedSkuCode();
                    JSONObject json = new JSONObject();
                    try {
                        json.put("MCODE", skuCode);
                        json.put("NUM", p.getQuantity());
                        json.put("UNITID", "1");
                        json.put("add", "");
                        json.put("img", "");
                        if (p.getSelectedSkuCode() != null)
                            json.put("skucode", p.getSelectedSkuCode());
                        if (p.getSelectedSpecDesc() != null)
                            json.put("spec", p.getSelectedSpecDesc());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Every product goes to the same URL and differs only by body; all calls are
                    // enqueued without waiting, so responses can come back in any order.
                    Request request = new Request.Builder()
                            .url(url)
                            .post(RequestBody.create(json.toString(), MediaType.parse("application/json")))
                            .build();

                    checkoutActivity.httpClient.newCall(request).enqueue(new CheckoutQueueManager(skuCode, items, size, runnable));
                }
                return;
            case 1:
                CheckoutActivity cancelOrderActivity = this.callback.activity;
                // Shown from whatever thread runs this runnable, and Toast needs a Looper thread,
                // so this branch has to run on the main thread.
                Toast.makeText(cancelOrderActivity, "创建订单失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                cancelOrderActivity.resetSubmitState();
                return;
            default:
                CheckoutActivity activity = this.callback.activity;
                String submitUrl = "https://www.shop.example/jy/go/phone.aspx?mbid=122&ituid=116&itsid=" + activity.itsId;

                // 构造订单数据
                String deviceSn = activity.selectedAddress.getContactName();
                String address = activity.selectedAddress.getPhoneNumber();
                String addressDetail = (activity.selectedAddress.getAddress() != null ? activity.selectedAddress.getAddress() : "") +
                        (activity.selectedAddress.getDetailAddress() != null ? activity.selectedAddress.getDetailAddress() : "");

                // Prefix and detail are joined with nulls read as empty text; only when both are
                // null or empty is the fixed fallback address sent.
                addressDetail = addressDetail.isEmpty() ? "示例路店" : addressDetail;

                // A missing remark view yields an empty note instead of a null.
                String remark = activity.remarkEditText != null ? activity.remarkEditText.getText().toString() : "";

                remark = AppUtils.truncateTitle(remark);

                JSONObject orderData = new JSONObject();
                try {
                    orderData.put("MCODE", "");
                    orderData.put("OPID", "1200");
                    orderData.put("UNITID", "1001");
                    orderData.put("NUM", "");
                    orderData.put("USERID", "0");
                    orderData.put("NOTE", remark);
                    orderData.put("AMT", activity.totalAmount);
                    orderData.put("XXSQ", "SQB");
                    orderData.put("RURL", "/subPackages/package/pages/jiesuan-payResult/jiesuan-payResult");
                    orderData.put("type", 1);
                    orderData.put("username", deviceSn != null ? deviceSn : "");
                    orderData.put("phone", address != null ? address : "");
                    orderData.put("address", addressDetail);
                    // Each optional address part is sent as an empty string rather than left out,
                    // so the payload always carries these keys; selectedAddress itself must be
                    // non-null because it is dereferenced directly.
                    orderData.put("province", activity.selectedAddress.getProvince() != null ? activity.selectedAddress.getProvince() : "");
                    orderData.put("city", activity.selectedAddress.getCity() != null ? activity.selectedAddress.getCity() : "");
                    orderData.put("district", activity.selectedAddress.getDistrict() != null ? activity.selectedAddress.getDistrict() : "");
                    orderData.put("street", activity.selectedAddress.getStreet() != null ? activity.selectedAddress.getStreet() : "");
                    orderData.put("latitude", activity.selectedAddress.getLatitude());
                    orderData.put("longitude", activity.selectedAddress.getLongitude());
                    orderData.put("keyid", activity.selectedAddress.getKeyid() != null ? activity.selectedAddress.getKeyid() : "");
                    // Stored as a JSON-encoded string value, not as a nested object.
                    orderData.put("extra", "{\"in_lite_app\":true}");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The payment label depends only on wxPayStarted; the logged remark length is
                // measured after truncation.
                Log.d("Checkout", "【结算3/5】结算订单 | orderNo=" + activity.orderNo + " | payMethod=" + (activity.wxPayStarted ? "微信" : "支付宝") + " | noteLen=" + remark.length());

                RequestBody submitBody = RequestBody.create(orderData.toString(), MediaType.parse("application/json"));
                Request submitRequest = new Request.Builder().url(submitUrl).post(submitBody).build();
                activity.httpClient.newCall(submitRequest).enqueue(new CheckoutCallback(activity, 2));
                return;
        }
    }
}
