/*
 * Runnable that hands a stored KefuAuthResponse to a CustomerServiceHandler's handleAuthSuccess
 * when run, so the call can be posted to another thread or queue. The handler, response and kind
 * are fixed at construction.
 */
package com.pelverex.ai.service;

import com.pelverex.ai.CustomerServiceHandler;
import com.pelverex.ai.model.KefuAuthResponse;

public final class KefuAuthTask implements Runnable {
    public final int kind;
    public final CustomerServiceHandler handler;
    public final KefuAuthResponse response;

    public KefuAuthTask(CustomerServiceHandler customerServiceHandler, KefuAuthResponse kefuAuthResponse, int i) {
        this.kind = i;
        this.handler = customerServiceHandler;
        this.response = kefuAuthResponse;
    }

    @Override
    public final void run() {
        // Every kind value, including unknown ones, ends in the same handleAuthSuccess call with
        // the same response.
        switch (this.kind) {
            case 0:
                this.handler.onAuthSuccess(this.response);
                return;
            case 1:
                this.handler.onAuthSuccess(this.response);
                return;
            default:
                this.handler.onAuthSuccess(this.response);
                return;
        }
    }
}
