/*
 * Receiver for the checkout screen (kind 4): takes the WeChat pay result that WXPayEntryActivity
 * broadcasts as com.pelverex.ai.WX_PAY_RESULT (errCode 0 = paid, -2 = cancelled, errStr) and
 * finishes the order the same way the Alipay result does.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.service.CartManager;
import com.pelverex.ai.CheckoutActivity;
import com.pelverex.ai.OrderSuccessActivity;

import java.util.List;

public final class PayResultReceiver extends BroadcastReceiver {
    public final Object host;
    public final int kind;

    public PayResultReceiver(Object host, int kind) {
        this.host = host;
        this.kind = kind;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (kind != 4 || intent == null || !"com.pelverex.ai.WX_PAY_RESULT".equals(intent.getAction())) {
            return;
        }
        CheckoutActivity checkoutActivity = (CheckoutActivity) host;
        int errCode = intent.getIntExtra("errCode", -1);
        String errStr = intent.getStringExtra("errStr");
        checkoutActivity.wxPayStarted = false;
        Log.d("Checkout", "【支付结果】微信支付返回 | errCode=" + errCode + " | orderNo=" + checkoutActivity.orderNo);
        if (errCode == 0) {
            Toast.makeText(checkoutActivity, "支付成功！", 0).show();
            // Only the bought items are removed from the cart, as after an Alipay payment.
            CartManager instance = CartManager.getInstance(checkoutActivity);
            for (Object product : (List) checkoutActivity.productList) {
                instance.cartItems.remove(product);
                String json = instance.gson.toJson(instance.cartItems);
                instance.prefs.edit().putString("cart_items", json).apply();
            }
            Intent success = new Intent(checkoutActivity, OrderSuccessActivity.class);
            success.putExtra("orderNumber", checkoutActivity.orderNo);
            success.putExtra("totalAmount", String.format("%.2f", Double.valueOf(checkoutActivity.totalAmount)));
            checkoutActivity.startActivity(success);
            checkoutActivity.finish();
        } else if (errCode == -2) {
            Toast.makeText(checkoutActivity, "您已取消支付，可重新支付", 0).show();
            checkoutActivity.resetSubmitState();
        } else {
            Toast.makeText(checkoutActivity, (errStr == null || errStr.isEmpty()) ? "支付失败，请重试" : "支付失败：" + errStr + "，请重试", 1).show();
            checkoutActivity.resetSubmitState();
        }
    }
}
