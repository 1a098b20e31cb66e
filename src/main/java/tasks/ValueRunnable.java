/*
 * Posted to the UI thread with an int reported by the recorder; codes 16 and 17 (the two
 * RecorderCallback kinds) show it as the battery level of the callback's RecorderActivity.
 */
package tasks;

import com.pelverex.ai.RecorderActivity;
import com.pelverex.ai.RecorderCallback;

public final class ValueRunnable implements Runnable {
    public final int value;
    public final int code;
    public final RecorderCallback callback;

    public ValueRunnable(int value, int code, RecorderCallback callback) {
        this.value = value;
        this.code = code;
        this.callback = callback;
    }

    @Override
    public final void run() {
        RecorderActivity.updateBatteryLevel(callback.activity, value);
    }
}
