/*
 * Runs one App initialization step chosen by action, so several steps can be posted as Runnables
 * of one class. Values 0 to 8 each call one static App method with the stored app; any other
 * value, negative ones included, runs runRemoteAiConfigInit.
 */
package com.pelverex.ai.service;

public final class AppActionRunnable implements Runnable {
    public final int action;
    public final App app;

    public AppActionRunnable(App app, int action) {
        this.action = action;
        this.app = app;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0:
                App.callInitMelnovelSDK(app); break;
            case 1:
                App.callInitDraggableComponent(app); break;
            case 2:
                App.callInitUserOnlineService(app); break;
            case 3:
                App.callInitGlobalMessageListener(app); break;
            case 4:
                App.callInitImageRecognitionBleHandler(app); break;
            case 5:
                App.callPreloadDeviceId(app); break;
            case 6:
                App.touchUtilStaticField(app); break;
            case 7:
                App.callEnsurePushManagerInit(app); break;
            case 8:
                App.runHeavyInit(app); break;
            default:
                App.runRemoteAiConfigInit(app); break;
        }
    }
}
