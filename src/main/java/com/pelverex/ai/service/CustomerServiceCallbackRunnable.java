/*
 * Runs one of four SignalR callback reactions for a customer-service session, chosen by action.
 * Each branch reads session.connection.registerCallback when run, so a handler that is null by then makes
 * it do nothing. Action 0 logs a disconnect and posts a QuickCustomerServiceTask to the handler's
 * activity UI thread; 1 reports a handshake failure with a prefix; 2 and any other value pass the
 * message to onError unchanged.
 */
package com.pelverex.ai.service;

import android.util.Log;

import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.QuickCustomerServiceTask;

/**
 * 把客服 SignalR 的断开/错误回调封装为 Runnable。
 */
public final class CustomerServiceCallbackRunnable implements Runnable {
    public final String message;
    public final SignalRWebSocketListener session;
    public final int action;

    public CustomerServiceCallbackRunnable(SignalRWebSocketListener session, String message, int action) {
        this.action = action;
        this.session = session;
        this.message = message;
    }

    @Override
    public final void run() {
        // Values other than 0, 1 and 2 take the default branch, which behaves like 2.
        switch (action) {
            case 0: // 连接断开
            {
                CustomerServiceHandler customerHandler = session.connection.registerCallback;
                if (customerHandler != null) {
                    Log.w("QuickCustomerService", "SignalR 断开: " + message);
                    customerHandler.activity.runOnUiThread(new QuickCustomerServiceTask(customerHandler,1));
                }
                break;
            }
            case 1:
            {
                CustomerServiceHandler customerHandler = session.connection.registerCallback;
                if (customerHandler != null) {
                    customerHandler.onError("握手失败: " + message);
                }
                break;
            }
            case 2: {
                CustomerServiceHandler customerHandler = session.connection.registerCallback;
                if (customerHandler != null) {
                    customerHandler.onError(message);
                    break;
                }

                break;
            }
            default:
            {
                CustomerServiceHandler customerHandler = session.connection.registerCallback;
                if (customerHandler != null) {
                    customerHandler.onError(message);
                }
            }
        }
    }
}
