/*
 * Runs one of two follow-up checkout steps on the owning callback's CheckoutActivity. Mode 0 asks
 * the server for the order number; any other mode reports a failed submission and resets the
 * submit state.
 */
package com.pelverex.ai;

import android.util.Log;
import android.widget.Toast;

import com.pelverex.ai.util.AppConstants;

import okhttp3.Request;

public final class ItemButtonListener implements Runnable {

    public final int mode;
    public final CheckoutCallback owner;

    public ItemButtonListener(CheckoutCallback ctx, int type) {
        this.mode = type;
        this.owner = ctx;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                CheckoutActivity activity0 = owner.activity;
                // The query URL is the fixed WeChat base, fixed jid and cid parameters and the
                // activity's itsId; the response goes to a new CheckoutCallback in mode 3.
                String queryUrl = AppConstants.weChatUrl + "itjid=0107&itcid=11627" + "&itsid=" + activity0.itsId;
                Log.d("Checkout", "【结算4/5】查询服务器订单号 | currentOrderNo=" + activity0.orderNo);
                Request request = new Request.Builder().url(queryUrl).get().build();
                activity0.httpClient.newCall(request).enqueue(new CheckoutCallback(activity0,3));
                break;
            default:
                CheckoutActivity activity1 = owner.activity;
                Toast.makeText(activity1, "订单提交失败，请检查网络后重试", Toast.LENGTH_SHORT).show();
                activity1.resetSubmitState();
                break;
        }
    }
}
