package scan;

import android.hardware.Camera;

import app.log.Logger2;
import camera.capability.CameraCapabilities;
import camera.listener.ErrorListener;
import camera.mapping.FlashModeMap;
import camera.params.CameraFacing;
import camera.params.CameraOptions;
import camera.params.CameraParameter;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

    /** The flash modes and exposure compensation steps the open camera supports. */
    public CameraCapabilities getCapabilities() {
        ensureOpen();
        Camera.Parameters parameters = nativeCamera.getParameters();
        Set flashModes = new HashSet();
        List<String> names = parameters.getSupportedFlashModes();
        if (names != null) {
            for (String name : names) {
                Object mode = FlashModeMap.INSTANCE.map.get(name);
                if (mode != null) {
                    flashModes.add(mode);
                }
            }
        }
        List exposureCompensations = new ArrayList();
        for (int step = parameters.getMinExposureCompensation(); step <= parameters.getMaxExposureCompensation(); step++) {
            exposureCompensations.add(step);
        }
        return new CameraCapabilities(flashModes, exposureCompensations);
    }

    /** Applies the chosen flash mode and exposure compensation; parameters without a value are left as they are. */
    public void updateParameters(CameraOptions options) {
        ensureOpen();
        Camera.Parameters parameters = nativeCamera.getParameters();
        Object flash = options.supported.get(CameraParameter.FLASH);
        if (flash != null) {
            for (Object entry : FlashModeMap.INSTANCE.map.entrySet()) {
                if (((Map.Entry) entry).getValue() == flash) {
                    parameters.setFlashMode((String) ((Map.Entry) entry).getKey());
                }
            }
        }
        Object exposure = options.supported.get(CameraParameter.SENSOR_EXPOSURECOMPENSATION);
        if (exposure != null) {
            parameters.setExposureCompensation((Integer) exposure);
        }
        nativeCamera.setParameters(parameters);
    }
}
