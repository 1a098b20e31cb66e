/*
 * Turns the preview with the device: the monitor reports each new screen rotation here, and the
 * display orientation of the open camera is updated on the camera executor.
 */
package app.lifecycle;

import android.hardware.Camera;

import app.log.Logger2;
import app.orientation.OrientationMonitor;
import scan.CameraDevice;

import java.util.concurrent.ExecutorService;

public final class OrientationRoutine {
    public final CameraDevice device;
    /** The OrientationMonitor that calls onRotation. */
    public final Object monitor;
    public final ExecutorService executor;
    public final Logger2 logger;
    public final int mode;

    public OrientationRoutine(CameraDevice device, OrientationMonitor monitor, ExecutorService executor, Logger2 logger, int mode) {
        this.device = device;
        this.monitor = monitor;
        this.executor = executor;
        this.logger = logger;
        this.mode = mode;
    }

    /** screenDegrees: 0, 90, 180 or 270, the rotation of the screen. */
    public void onRotation(int screenDegrees) {
        executor.execute(() -> {
            Camera.CameraInfo info = device.getCameraInfo();
            if (device.nativeCamera == null || info == null) {
                return;
            }
            int degrees = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + screenDegrees) % 360) % 360
                    : (info.orientation - screenDegrees + 360) % 360;
            try {
                device.setDisplayOrientation(degrees);
            } catch (RuntimeException e) {
                logger.log("Failed to perform cameraDevice.setDisplayOrientation(" + degrees + ") e: " + e.getMessage());
            }
        });
    }
}
