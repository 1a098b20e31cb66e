/*
 * Runs one of two ImageRecognitionActivity actions chosen by the number given at construction: 0
 * starts recognition, and any other value returns to home.
 */
package com.pelverex.ai;

/** 图片识别页的任务分发：按 action 序号执行对应操作。 */
public final class ImageRecognitionRunnable implements Runnable {
    public final int action;
    public final ImageRecognitionActivity activity;

    public ImageRecognitionRunnable(ImageRecognitionActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (action) {
            case 0: activity.startImageRecognition(); break;
            default: activity.returnToGlasses(); break;
        }
    }
}
