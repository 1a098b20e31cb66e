/*
 * Runs an order payment through the PayTask SDK and handles its answer for CheckoutActivity. A
 * type 0 task calls PayTask.pay with the order string, which blocks until the SDK returns. It then
 * posts a type 1 task carrying the raw result to the main looper. The type 1 task clears
 * payRunning and parses resultStatus and memo from the result. On success it clears the paid
 * products from the cart and opens OrderSuccessActivity. While payment is pending it finishes the
 * screen. Otherwise it shows an error toast and calls resetSubmitState so the user can submit
 * again.
 */
package com.pelverex.ai;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.pelverex.ai.model.Product;
import com.pelverex.ai.service.CartManager;

import java.util.List;

import logging.AppLogger;

import org.json.JSONException;
import org.json.JSONObject;

public final class CheckoutPayTask implements Runnable {
    public final int type;
    public final CheckoutActivity activity;
    /**
     * For type 0 this is the order string sent to the SDK; for type 1 it is the SDK's raw result.
     */
    public final String payResult;

    public CheckoutPayTask(CheckoutActivity checkoutActivity, String str, int i) {
        this.type = i;
        this.activity = checkoutActivity;
        this.payResult = str;
    }

    @Override
    public final void run() {
        String str = this.payResult;
        CheckoutActivity checkoutActivity = this.activity;
        switch (type) {
            case 0: {
                int flag = CheckoutActivity.DEFAULT_INDEX;
                checkoutActivity.getClass();
                String result = new PayTask(checkoutActivity).pay(str, true);
                // Posting to the main looper makes the type 1 branch, which shows toasts and
                // starts activities, run on the UI thread whatever thread ran this one.
                new Handler(Looper.getMainLooper()).post(new CheckoutPayTask(checkoutActivity, result, 1));
                return;
            }
            default:
                // Cleared first, so every outcome below leaves payRunning false, including the
                // empty and unparsable results.
                checkoutActivity.payRunning.set(false);
                AppLogger.logAppend(new StringBuilder("【结算5/5】支付宝SDK返回 | orderNo=")
                        .append(checkoutActivity.orderNo).append(" | result="), str, "Checkout");
                // A missing or empty result is not treated as a failure. The user is told to check
                // the order list, and the submit state is reset.
                if (str == null || str.isEmpty()) {
                    Toast.makeText(checkoutActivity, "支付结果为空，请在订单列表确认支付状态", Toast.LENGTH_LONG).show();
                    checkoutActivity.resetSubmitState();
                    return;
                }
                try {
                    String str2 = str.trim();
                    String emptySuffix = "";
                    String str3;
                    String str4;
                    // The SDK result is either JSON or "key={value};key={value}" pairs
                    if (str2.startsWith("{")) {
                        JSONObject jSONObject = new JSONObject(str2);
                        str3 = jSONObject.optString("resultStatus", "");
                        str4 = jSONObject.optString("memo", "");
                    } else {
                        str4 = "";
                        str3 = "";
                        // Example: "resultStatus={9000};memo={};result={x}" splits into three
                        // parts. The first gives str3 "9000" once the key and braces are removed,
                        // and the second gives str4 "". Parts matching neither key are ignored,
                        // and a later match overwrites an earlier one.
                        for (String str5 : str.split(";")) {
                            if (str5.startsWith("resultStatus=") || str5.startsWith("resultStatus={")) {
                                str3 = str5.replace("resultStatus=", "").replace("{", "").replace("}", "").trim();
                            }
                            if (str5.startsWith("memo=") || str5.startsWith("memo={")) {
                                str4 = str5.replace("memo=", "").replace("{", "").replace("}", "").trim();
                            }
                        }
                    }
                    int status;
                    // Maps SDK codes to local cases. 9000 becomes 0, success. 8000 and 6004 become
                    // 1 and 2, both pending. 6001 becomes 3, cancelled. 6002 becomes 4, network
                    // failure. 4000 becomes 5, failure. Anything else, including "", becomes -1,
                    // unknown.
                    switch (str3) {
                        case "4000":
                            status = 5;
                            break;
                        case "6001":
                            status = 3;
                            break;
                        case "6002":
                            status = 4;
                            break;
                        case "6004":
                            status = 2;
                            break;
                        case "8000":
                            status = 1;
                            break;
                        case "9000":
                            status = 0;
                            break;
                        default:
                            status = -1;
                            break;
                    }
                    switch (status) {
                        case 0:
                            Log.d("Checkout", "【支付结果】支付成功 → 跳转OrderSuccessActivity | orderNo=" + checkoutActivity.orderNo);
                            Toast.makeText(checkoutActivity, "支付成功！", Toast.LENGTH_SHORT).show();
                            // Each product in productList is removed from cartItems, and the
                            // remaining cart is written back to cart_items as JSON. A successful
                            // payment therefore removes only the bought items from the cart.
                            CartManager instance = CartManager.getInstance(checkoutActivity);
                            for (Product product : checkoutActivity.productList) {
                                instance.cartItems.remove(product);
                                String json = instance.gson.toJson(instance.cartItems);
                                instance.prefs.edit().putString("cart_items", json).apply();
                            }
                            Intent intent = new Intent(checkoutActivity, OrderSuccessActivity.class);
                            intent.putExtra("orderNumber", checkoutActivity.orderNo);
                            // The amount is formatted with two decimals; for example, 12.5 becomes
                            // "12.50".
                            intent.putExtra("totalAmount", String.format("%.2f", Double.valueOf(checkoutActivity.totalAmount)));
                            checkoutActivity.startActivity(intent);
                            checkoutActivity.finish();
                            break;
                        case 1:
                        case 2:
                            Log.d("Checkout", "【支付结果】支付处理中 | resultStatus=" + str3 + " | orderNo=" + checkoutActivity.orderNo);
                            Toast.makeText(checkoutActivity, "支付处理中，订单状态稍后会自动更新，您可在订单列表中查看", Toast.LENGTH_LONG).show();
                            // Pending results finish the screen without resetting the submit state
                            // or changing the cart.
                            checkoutActivity.finish();
                            break;
                        case 3:
                            Log.d("Checkout", "【支付结果】用户取消支付 | orderNo=" + checkoutActivity.orderNo);
                            Toast.makeText(checkoutActivity, "您已取消支付，可重新支付", Toast.LENGTH_SHORT).show();
                            checkoutActivity.resetSubmitState();
                            break;
                        case 4:
                            Log.w("Checkout", "【支付结果】网络连接失败 | orderNo=" + checkoutActivity.orderNo);
                            Toast.makeText(checkoutActivity, "网络连接失败，请检查网络后重试", Toast.LENGTH_LONG).show();
                            checkoutActivity.resetSubmitState();
                            break;
                        case 5:
                            Log.w("Checkout", "【支付结果】支付失败 | resultStatus=" + str3 + " | memo=" + str4 + " | orderNo=" + checkoutActivity.orderNo);
                            // A non-empty memo is appended after a colon. An empty memo leaves
                            // only the fixed text.
                            Toast.makeText(checkoutActivity, "支付失败" + (!str4.isEmpty() ? "：" + str4 : emptySuffix) + "，请重试", Toast.LENGTH_LONG).show();
                            checkoutActivity.resetSubmitState();
                            break;
                        default:
                            Log.w("Checkout", "【支付结果】未知状态 | resultStatus=" + str3 + " | memo=" + str4 + " | orderNo=" + checkoutActivity.orderNo);
                            // Unknown codes show the memo itself when there is one, otherwise a
                            // generic failure message.
                            Toast.makeText(checkoutActivity, str4.isEmpty() ? "支付失败，请重试" : str4, Toast.LENGTH_LONG).show();
                            checkoutActivity.resetSubmitState();
                            break;
                    }
                } catch (JSONException e2) {
                    // JSONException can only come from the JSON branch. The toast asks the user to
                    // check the order list instead of retrying.
                    Log.e("CheckoutActivity", "解析支付结果失败，原始数据: ".concat(str), e2);
                    Toast.makeText(checkoutActivity, "支付结果解析异常，请在订单列表确认支付状态", Toast.LENGTH_LONG).show();
                    checkoutActivity.resetSubmitState();
                }
                return;
        }
    }
}
