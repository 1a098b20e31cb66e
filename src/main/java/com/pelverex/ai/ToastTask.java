/*
 * Shows a short toast on the owner's activity: mode 0 reports a failed order cancellation, and any
 * other mode reports a network error.
 */
package com.pelverex.ai;

import android.widget.Toast;

public final class ToastTask implements Runnable {

    public final int mode;
    public final OrderResponseCallback owner;

    public ToastTask(OrderResponseCallback owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                Toast.makeText(owner.activity, "取消订单失败，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(owner.activity, "网络异常，请稍后重试", Toast.LENGTH_SHORT).show();
                break;
        }
    }
}
