/*
 * Defers one of two static MainActivity calls, each given the activity and the stored text. Mode 0
 * handles an interrupted image transfer, and any other mode fetches and logs disk capacity.
 */
package com.pelverex.ai;

// 在 MainActivity 上执行的任务分发
public final class MainActivityTask2 implements Runnable {
    public final int mode;
    public final MainActivity activity;
    public final String text;

    public /* synthetic */ MainActivityTask2(MainActivity mainActivity, String str, int i) {
        this.mode = i;
        this.activity = mainActivity;
        this.text = str;
    }

    public void run() {
        switch (this.mode) {
            case 0:
                MainActivity.runHandleInterruptedImageTransfer(this.activity, this.text);
                return;
            default:
                MainActivity.invokeFetchAndLogDiskCapacity(this.activity, this.text);
                return;
        }
    }
}
