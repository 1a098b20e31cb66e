/*
 * Shows one of two payment error toasts on the given callback's activity. Kind 0 reports empty
 * payment parameters, and any other kind reports that the payment response could not be parsed.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class PayErrorToastRunnable implements Runnable {
    public final int kind;
    public final WaitPayOrderCallback owner;

    public PayErrorToastRunnable(WaitPayOrderCallback owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                Toast.makeText(this.owner.activity, "支付参数为空", Toast.LENGTH_SHORT).show();
                return;
            default:
                Toast.makeText(this.owner.activity, "解析支付响应失败", Toast.LENGTH_SHORT).show();
                return;
        }
    }
}
