/*
 * Runnable that sets the checkout screen's pay button, loading view and toasts for one of four
 * payment stages, chosen by mode. It changes views, so it has to run on the main thread. Modes 0
 * and 1 are a pair: 0 disables the button and shows the loading view, and 1 re-enables the button
 * and hides the view again.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.Toast;

public final class CheckoutProgressRunnable implements Runnable {

    public final int mode;
    public final CheckoutActivity activity;

    // Switch on mode: 0 = show processing state, 1 = restore pay button,
    //                 2 = launching Alipay, otherwise = launching WeChat Pay
    public CheckoutProgressRunnable(CheckoutActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                // Disable button and show loading
                activity.submitButton.setEnabled(false);
                activity.submitButton.setText("处理中...");
                // loadingView may be null; then only the button changes.
                View loadingView = activity.loadingView;
                if (loadingView != null) {
                    loadingView.setVisibility(View.VISIBLE);
                }
                break;
            }
            case 1: {
                // Re-enable button and hide loading
                activity.submitButton.setEnabled(true);
                activity.submitButton.setText("立即支付");
                View loadingView = activity.loadingView;
                if (loadingView != null) {
                    loadingView.setVisibility(View.GONE);
                }
                break;
            }
            case 2: {
                // Alipay launch notice
                activity.submitButton.setText("拉起支付中...");
                Toast.makeText(activity, "正在拉起支付宝...", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                // WeChat Pay launch notice
                activity.submitButton.setText("拉起支付中...");
                Toast.makeText(activity, "正在拉起微信支付...", Toast.LENGTH_SHORT).show();
                break;
            }
        }
    }
}
