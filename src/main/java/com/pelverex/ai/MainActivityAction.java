/*
 * Forwards to one MainActivity step chosen by action: 0 opens the update-preparation dialog, 1
 * runs Wi-Fi connect stage one, 2 sends the next command, and any other value starts the Bluetooth
 * search.
 */
package com.pelverex.ai;

/**
 * MainActivity 使用的任务。
 */
public final class MainActivityAction implements Runnable {
    public final MainActivity activity;
    public final int action;

    public MainActivityAction(MainActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void run() {
        switch (this.action) {
        case 0:
            MainActivity.invokeUpdatePreparationDialog(this.activity);
            return;
        case 1:
            MainActivity.invokeAutoConnectToDeviceWifiStageOne(this.activity);
            return;
        case 2:
            MainActivity.invokeSendNextCommand(this.activity);
            return;
        default:
            MainActivity.invokeStartBluetoothSearch(this.activity);
        }

    }
}
