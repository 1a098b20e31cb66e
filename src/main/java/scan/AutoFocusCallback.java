/*
 * Records whether focusing succeeded and releases the waiting autofocus task once the camera
 * reports that focusing ended.
 */
package scan;

import android.hardware.Camera;

import java.util.concurrent.CountDownLatch;

public final class AutoFocusCallback implements Camera.AutoFocusCallback {

    public final CountDownLatch latch;
    public volatile boolean success;

    public AutoFocusCallback(CountDownLatch latch) {
        this.latch = latch;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        this.success = success;
        latch.countDown();
    }
}
