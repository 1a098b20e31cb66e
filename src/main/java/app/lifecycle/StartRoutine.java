/*
 * Opens the lens the lens selector names, applies the session settings (16:9 picture and preview
 * sizes, continuous focus falling back to auto, flash off), shows the preview in the camera view,
 * turned to the display's rotation, and starts it. Failures are logged through the device's logger and leave the camera closed.
 */
package app.lifecycle;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.view.Display;

import app.camerastate.ParameterStore;
import app.dispatch.TaskDispatcher;
import camera.focus.CameraSettings;
import camera.focus.CameraTask;
import camera.params.CameraFacing;
import camera.params.CameraOptions;
import com.pelverex.ai.service.MultiRoleCallback;
import scan.CameraDevice;
import sytafen.io.fotoapparat.view.CameraView;

import java.util.List;

public final class StartRoutine implements Runnable {
    public final CameraDevice device;
    public final CameraView renderer;
    /**
     * Its target gives the lens to open, and run() stores the new ParameterStore in its source.
     */
    public final TaskDispatcher lensSelector;
    /**
     * Its target is the Display whose rotation sets the preview orientation.
     */
    public final MultiRoleCallback display;
    public final CameraSettings settings;
    public final MultiRoleCallback errorCallback;

    public StartRoutine(CameraDevice device, CameraView renderer, TaskDispatcher lensSelector, MultiRoleCallback display,
                        CameraSettings settings, MultiRoleCallback errorCallback) {
        this.device = device;
        this.renderer = renderer;
        this.lensSelector = lensSelector;
        this.display = display;
        this.settings = settings;
        this.errorCallback = errorCallback;
    }

    @Override
    public void run() {
        try {
            CameraFacing facing = (CameraFacing) lensSelector.target;
            // Any other facing, including null, opens the back camera.
            device.open(facing == CameraFacing.FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
            Camera camera = device.nativeCamera;
            Camera.Parameters parameters = camera.getParameters();
            // 1.7777778 is 16/9; a 1920x1080 size matches it, while 1280x960 (1.333) does not.
            Camera.Size preview = pick(parameters.getSupportedPreviewSizes(), 1.7777778F);
            // pick returns null only for an empty list, in which case the camera's default size
            // stays.
            if (preview != null) {
                parameters.setPreviewSize(preview.width, preview.height);
            }
            Camera.Size picture = pick(parameters.getSupportedPictureSizes(), 1.7777778F);
            if (picture != null) {
                parameters.setPictureSize(picture.width, picture.height);
            }
            List<String> focusModes = parameters.getSupportedFocusModes();
            // When neither continuous-picture nor auto focus is offered, the camera keeps its
            // default focus mode.
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            // The flash list is null on cameras without a flash, hence the null check.
            if (flashModes != null && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            }
            camera.setParameters(parameters);
            ParameterStore store = new ParameterStore();
            store.current.set((CameraOptions) new CameraTask(device, 1).call());
            lensSelector.source = store;
            // The view's surface may come up after the camera: wait for it up to 3 s.
            for (int waited = 0; !renderer.isAvailable() && waited < 3000; waited += 20) {
                Thread.sleep(20);
            }
            SurfaceTexture texture = renderer.getSurfaceTexture();
            if (texture != null) {
                camera.setPreviewTexture(texture);
            }
            Camera.CameraInfo info = device.getCameraInfo();
            // getRotation returns 0 to 3, so multiplying by 90 gives 0, 90, 180 or 270 degrees.
            int screenDegrees = ((Display) display.target).getRotation() * 90;
            // Back lens at 90 with screen at 90 gives (90 - 90 + 360) % 360 = 0; front lens at 270
            // with screen at 0 gives (360 - 270) % 360 = 90, compensating for the mirrored front
            // preview.
            device.setDisplayOrientation(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                    ? (360 - (info.orientation + screenDegrees) % 360) % 360
                    : (info.orientation - screenDegrees + 360) % 360);
            // The preview starts only after parameters, texture and orientation are in place.
            camera.startPreview();
        } catch (Exception e) {
            device.logger.log("Failed to start camera " + device.description + " e: " + e.getMessage());
            device.close();
        }
    }

    /** The largest size within 0.01 of the ratio, else the largest size. */
    public static Camera.Size pick(List<Camera.Size> sizes, float ratio) {
        // One pass tracks both the largest matching size and the largest overall; an empty list
        // leaves both null.
        Camera.Size best = null;
        Camera.Size largest = null;
        for (Camera.Size size : sizes) {
            int area = size.width * size.height;
            // The strict comparison keeps the earlier of two sizes with equal area.
            if (largest == null || area > largest.width * largest.height) {
                largest = size;
            }
            // The ratio test uses an absolute float difference; 854x480 gives 1.7791667, within
            // 0.0014 of 16/9, so it matches.
            if (Math.abs((float) size.width / size.height - ratio) <= 0.01F
                    && (best == null || area > best.width * best.height)) {
                best = size;
            }
        }
        // Sizes 1280x720, 1920x1080 and 4000x3000 give 1920x1080; only when no size is near the
        // ratio is 4000x3000 returned.
        return best != null ? best : largest;
    }
}
