/*
 * Shows a short toast on the activity of the owning OrderResponseCallback: kind 0 reports empty
 * payment parameters, and any other kind reports that the payment response could not be parsed.
 */
package com.pelverex.ai;

import android.widget.Toast;

/**
 * 在主线程中显示支付相关的提示消息。
 */
public final class ToastRunnable implements Runnable {
    public final OrderResponseCallback owner;
    public final int kind;

    public ToastRunnable(OrderResponseCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void run() {
        CharSequence text;
        switch (kind) {
            case 0:text =  "支付参数为空";
            break;
            default:text = "解析支付响应失败";
        }
        Toast.makeText(owner.activity, text, Toast.LENGTH_SHORT).show();
    }
}
