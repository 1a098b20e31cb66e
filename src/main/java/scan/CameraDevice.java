package scan;

import android.hardware.Camera;

import app.log.Logger2;
import camera.listener.ErrorListener;
import camera.params.CameraFacing;

import java.util.ArrayList;
import java.util.List;

public class CameraDevice {

    /** The opened camera; null until it is opened. */
    public Camera nativeCamera;
    /** Describes the device in log messages. */
    public String description;
    public Logger2 logger;
    public Camera.CameraInfo cameraInfo;
    /** Feeds the preview frames to the screen; made by open() once the camera is open. */
    public ErrorListener errorListener;

    public CameraDevice(Logger2 logger) {
        this.logger = logger;
    }

    /** The lens facings of this device's cameras, in camera id order. */
    public List<CameraFacing> availableCameras() {
        List<CameraFacing> facings = new ArrayList<>();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            facings.add(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraFacing.FRONT : CameraFacing.BACK);
        }
        return facings;
    }

    /** Opens the first camera facing that way (a Camera.CameraInfo facing); does nothing when one is open. */
    public void open(int facing) {
        if (nativeCamera != null) {
            return;
        }
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(id, info);
            if (info.facing == facing) {
                nativeCamera = Camera.open(id);
                cameraInfo = info;
                description = "camera " + id;
                return;
            }
        }
        throw new IllegalStateException("No camera facing " + facing);
    }

    /** Makes the frame processor of the open camera. */
    public void open() {
        ensureOpen();
        if (errorListener == null) {
            errorListener = new CameraFrameProcessor(nativeCamera);
        }
    }

    /** Stops the frames and the preview and releases the camera. */
    public void close() {
        if (errorListener instanceof CameraFrameProcessor) {
            ((CameraFrameProcessor) errorListener).previewing = false;
        }
        errorListener = null;
        if (nativeCamera != null) {
            nativeCamera.setPreviewCallbackWithBuffer(null);
            nativeCamera.stopPreview();
            nativeCamera.release();
            nativeCamera = null;
        }
    }

    public Camera.CameraInfo getCameraInfo() {
        return cameraInfo;
    }

    /** Throws when the camera has not been opened. */
    public void ensureOpen() {
        if (nativeCamera == null) {
            throw new IllegalStateException("Camera is not opened: " + description);
        }
    }

    public void setDisplayOrientation(int degrees) {
        ensureOpen();
        nativeCamera.setDisplayOrientation(degrees);
    }
}
