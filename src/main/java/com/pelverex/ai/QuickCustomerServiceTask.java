/*
 * Applies a change in connection state to a QuickCustomerServiceActivity through its
 * CustomerServiceHandler. Code 0 shows the connected layout and opens a conversation titled after
 * the product or the customer; any other code only reports that the connection dropped.
 */
package com.pelverex.ai;

import android.view.View;
import com.pelverex.ai.model.KefuAuthResponse;
import com.pelverex.ai.service.KefuChatService;

public final class QuickCustomerServiceTask implements Runnable {
    public final int action;
    public final CustomerServiceHandler owner;

    public QuickCustomerServiceTask(CustomerServiceHandler customerServiceHandler, int i) {
        this.action = i;
        this.owner = customerServiceHandler;
    }

    @Override
    public final void run() {
        String string;
        CustomerServiceHandler customerServiceHandler = this.owner;
        int i = this.action;
        customerServiceHandler.getClass();
        switch (i) {
            case 0:
                QuickCustomerServiceActivity quickCustomerServiceActivity = customerServiceHandler.activity;
                quickCustomerServiceActivity.showStatus("已连接");
                // 8 is View.GONE and 0 is View.VISIBLE, so only the content layout stays shown.
                quickCustomerServiceActivity.connectingLayout.setVisibility(View.GONE);
                quickCustomerServiceActivity.contentLayout.setVisibility(View.VISIBLE);
                quickCustomerServiceActivity.errorLayout.setVisibility(View.GONE);
                String str = quickCustomerServiceActivity.productName;
                // Without a product name, the title uses the customer's display name. It comes
                // from authResponse when that is set, otherwise from the private kefu_chat_prefs
                // preferences, defaulting to an empty string. For example, with no auth response
                // and no stored name the title is "客户咨询 - ".
                if (str == null || str.isEmpty()) {
                    KefuChatService kefuChatService = quickCustomerServiceActivity.chatService;
                    KefuAuthResponse kefuAuthResponse = kefuChatService.authResponse;
                    if (kefuAuthResponse != null) {
                        string = kefuAuthResponse.getDisplayName();
                    } else {
                        string = kefuChatService.context.getSharedPreferences("kefu_chat_prefs", 0).getString("display_name", "");
                    }
                    string = "客户咨询 - " + string;
                } else {
                    string = "商品咨询 - " + quickCustomerServiceActivity.productName;
                }
                // A conversation is created only on this connected path, never on disconnect.
                quickCustomerServiceActivity.chatService.createConversation(string);
                return;
            default:
                customerServiceHandler.activity.showStatus("连接断开");
                return;
        }
    }
}
