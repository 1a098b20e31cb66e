/*
 * Passes a failure message to a LoginResponseHandler's onLoginFailure when run.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.LoginResponseHandler;

public final class NetworkErrorTask implements Runnable {
    public final int mode;    public final String message;
    public final LoginResponseHandler listener;
    public NetworkErrorTask(final LoginResponseHandler listener, final String message, final int mode) {
        this.mode = mode;
        this.listener = listener;
        this.message = message;
    }

    @Override
    public final void run() {
        // Mode 0 passes the message unchanged. Any other mode prefixes it with the
        // network-request-failure text, so "timeout" becomes "网络请求失败: timeout".
        switch (mode) {
            case 0:
                listener.onLoginFailure(message);
                return;
            default:
                 listener.onLoginFailure("网络请求失败: " + message);
        }
    }
}
