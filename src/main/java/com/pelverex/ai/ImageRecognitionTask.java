/*
 * Delivers a recognition outcome from ImageRecognitionCallback to its ImageRecognitionActivity:
 * mode 0 shows text as the error message, and any other mode shows it as the result. Both modes
 * re-enable startButton so another recognition can be started.
 */
package com.pelverex.ai;

import android.widget.TextView;

public final class ImageRecognitionTask implements Runnable {
    public final int mode;
    public final ImageRecognitionCallback holder;
    public final String text;

    public ImageRecognitionTask(ImageRecognitionCallback imageRecognition, String text, int mode) {
        this.mode = mode;
        this.holder = imageRecognition;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0: {
                ImageRecognitionActivity activity = holder.activity;
                activity.statusText.setText("识别失败\n\n错误信息：\n" + text);
                activity.startButton.setEnabled(true);
                return;
            }
            default: {
                ImageRecognitionActivity activity = holder.activity;
                TextView textView = activity.statusText;
                String result = text;
                textView.setText("识别完成！\n\n识别结果：\n" + result);
                activity.startButton.setEnabled(true);
                // returnAfterSpeech is set before speak is called; a null or empty result leaves
                // the flag unchanged and nothing is spoken.
                if (result != null && !result.isEmpty()) {
                    activity.returnAfterSpeech = true;
                    activity.speak(result);
                    return;
                }
                return;
            }
        }
    }
}
