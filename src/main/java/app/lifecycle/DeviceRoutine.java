/*
 * Ends a camera session on the camera executor: stops the preview frames, the preview and closes
 * the device.
 */
package app.lifecycle;

import scan.CameraDevice;

public final class DeviceRoutine implements Runnable {
    public final CameraDevice device;
    public final int mode;

    public DeviceRoutine(CameraDevice device, int mode) {
        this.device = device;
        this.mode = mode;
    }

    @Override
    public void run() {
        device.close();
    }
}
