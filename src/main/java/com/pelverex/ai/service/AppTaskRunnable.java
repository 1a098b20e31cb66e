/*
 * Runnable that shows a message for an App: kind 0 passes the stored text to
 * App.callShowToastMessage, and any other kind passes it to App.callShowGlobalSystemMessageToast.
 */
package com.pelverex.ai.service;

public final class AppTaskRunnable implements Runnable {
    public final int kind;
    public final App app;
    public final String arg;

    public AppTaskRunnable(App app, String str, int i) {
        this.kind = i;
        this.app = app;
        this.arg = str;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                App.callShowToastMessage(this.app, this.arg);
                break;
            default:
                App.callShowGlobalSystemMessageToast(this.app, this.arg);
                break;
        }
    }
}
