package scan;

import android.hardware.Camera;

import app.log.Logger2;

public class CameraDevice {

    /** The opened camera; null until it is opened. */
    public Camera nativeCamera;
    /** Describes the device in log messages. */
    public String description;
    public Logger2 logger;
    public Camera.CameraInfo cameraInfo;

    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** Throws when the camera has not been opened. */
    public void ensureOpen() {
        if (nativeCamera == null) {
            throw new IllegalStateException("Camera is not opened: " + description);
        }
    }
}
