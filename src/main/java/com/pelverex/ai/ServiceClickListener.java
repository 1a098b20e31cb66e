/*
 * Routes three buttons of QuickCustomerServiceActivity by action: 0 sends the message, 1 closes
 * the screen, and any other value retries the connection.
 */
package com.pelverex.ai;

import android.view.View;
import android.widget.TextView;

public final class ServiceClickListener implements View.OnClickListener {
    public final QuickCustomerServiceActivity activity;
    public final int action;

    public ServiceClickListener(QuickCustomerServiceActivity quickCustomerServiceActivity, int i) {
        this.action = i;
        this.activity = quickCustomerServiceActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        QuickCustomerServiceActivity quickCustomerServiceActivity = this.activity;
        switch (this.action) {
            case 0:
                quickCustomerServiceActivity.sendMessage();
                return;
            case 1:
                quickCustomerServiceActivity.finish();
                return;
            default:
                // Retry shows only the connecting layout, hides content and error, and sets the
                // connecting text when that view exists. All of this happens before
                // fetchServiceList runs, so the reconnect state is on screen during the fetch.
                quickCustomerServiceActivity.connectingLayout.setVisibility(View.VISIBLE);
                quickCustomerServiceActivity.contentLayout.setVisibility(View.GONE);
                quickCustomerServiceActivity.errorLayout.setVisibility(View.GONE);
                TextView textView = quickCustomerServiceActivity.connectingText;
                if (textView != null) {
                    textView.setText("正在重新连接...");
                }
                quickCustomerServiceActivity.fetchServiceList();
                return;
        }
    }
}
