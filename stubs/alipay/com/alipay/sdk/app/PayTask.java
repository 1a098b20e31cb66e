/*
 * Stand-in for Alipay's PayTask (not served by any registry here): there is no payment service, so
 * every payment answers unpaid, status 4000 (payment failed), at once and without showing
 * anything. pay answers in the text form "resultStatus={..};memo={..};result={..}", payV2 as a map
 * of the same three keys.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String STATUS_UNPAID = "4000";
    private static final String MEMO_UNPAID = "支付服务不可用";

    public PayTask(Activity activity) {
    }

    public String pay(String orderInfo, boolean showPayLoading) {
        return "resultStatus={" + STATUS_UNPAID + "};memo={" + MEMO_UNPAID + "};result={}";
    }

    public Map<String, String> payV2(String orderInfo, boolean showPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", STATUS_UNPAID);
        result.put("memo", MEMO_UNPAID);
        result.put("result", "");
        return result;
    }
}
