/*
 * Performs one camera operation per instance, chosen by an integer mode fixed at construction. The
 * three operations are returning device info, copying the current native parameters into a
 * CameraOptions map, and running autofocus to report an AutoFocusStatus. Because call returns a
 * plain Object, callers must cast the result to match the mode they chose. The autofocus path
 * blocks the calling thread for up to three seconds.
 */
package camera.focus;

import camera.mapping.FlashModeMap;
import camera.mapping.FocusModeMap;
import camera.mapping.WhiteBalanceMap;
import camera.params.CameraOptions;
import camera.params.CameraParameter;
import camera.params.FlashMode;
import camera.params.FocusMode;
import camera.params.Size2;
import camera.params.WhiteBalance;
import camera.result.AutoFocusResult;
import camera.status.AutoFocusStatus;

import scan.AutoFocusCallback;
import scan.CameraDevice;

import android.hardware.Camera;

import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class CameraTask implements Callable {

    /**
     * Selects the operation: 0 and 1 have their own cases, and every other value, negative ones
     * included, falls through to autofocus.
     */
    public final int mode;
    public final CameraDevice camera;

    public CameraTask(CameraDevice device, int newId) {
        this.mode = newId;
        this.camera = device;
    }

    @Override
    public final Object call() {
        switch (mode) {
            // getCameraInfo
            case 0:
                return camera.getCameraInfo();
            // read the current camera parameters
            case 1: {
                // All values below come from this single Parameters object, so they describe the
                // camera at one moment.
                Camera.Parameters parameters = camera.nativeCamera.getParameters();
                CameraOptions makeParameters = new CameraOptions();
                String focusModeName = parameters.getFocusMode();
                // A focus mode string with no entry in the map falls back to FIXED, so the options
                // always hold a non-null focus mode. Flash falls back to OFF and white balance to
                // AUTO in the same way.
                FocusMode focusMode = (FocusMode) Collections.unmodifiableMap(FocusModeMap.INSTANCE.map).get(focusModeName);
                if (focusMode == null) {
                    focusMode = FocusMode.FIXED;
                }
                makeParameters.put(CameraParameter.FOCUS_MODE, focusMode);
                String flashModeName = parameters.getFlashMode();
                FlashMode flashMode = (FlashMode) Collections.unmodifiableMap(FlashModeMap.INSTANCE.map).get(flashModeName);
                if (flashMode == null) {
                    flashMode = FlashMode.OFF;
                }
                makeParameters.put(CameraParameter.FLASH, flashMode);
                String whiteBalanceName = parameters.getWhiteBalance();
                WhiteBalance whiteBalance = (WhiteBalance) Collections.unmodifiableMap(WhiteBalanceMap.INSTANCE.map).get(whiteBalanceName);
                if (whiteBalance == null) {
                    whiteBalance = WhiteBalance.AUTO;
                }
                makeParameters.put(CameraParameter.WHITE_BALANCE, whiteBalance);
                Camera.Size pictureSize = parameters.getPictureSize();
                // Width and height are copied into Size2, so the options do not keep the
                // Camera.Size objects.
                Size2 pictureOption = new Size2(pictureSize.width, pictureSize.height);
                makeParameters.put(CameraParameter.PICTURE_SIZE, pictureOption);
                Camera.Size previewSize = parameters.getPreviewSize();
                Size2 previewOption = new Size2(previewSize.width, previewSize.height);
                makeParameters.put(CameraParameter.PREVIEW_SIZE, previewOption);
                // Integer and Boolean values are autoboxed before storing, and the exposure step
                // is boxed explicitly with Float.valueOf.
                Integer exposureCompensation = parameters.getExposureCompensation();
                makeParameters.put(CameraParameter.SENSOR_EXPOSURECOMPENSATION, exposureCompensation);
                Boolean autoExposureLockSupported = parameters.isAutoExposureLockSupported();
                makeParameters.put(CameraParameter.SENSOR_AUTO_EXPOSURELOCK_SUPPORTED, autoExposureLockSupported);
                float expComp = parameters.getExposureCompensationStep();
                makeParameters.put(CameraParameter.SENSOR_EXPOSURECOMPENSATION_STEP, Float.valueOf(expComp));
                Boolean autoExposureLock = parameters.getAutoExposureLock();
                makeParameters.put(CameraParameter.SENSOR_AUTO_EXPOSURELOCK, autoExposureLock);
                Integer jpegQuality = parameters.getJpegQuality();
                makeParameters.put(CameraParameter.JPEG_QUALITY, jpegQuality);
                return makeParameters;
            }
            // autoFocus: waits at most three seconds for the callback
            default: {
                CameraDevice device = camera;
                device.ensureOpen();
                // The latch is handed to the callback, and await below returns true only if its
                // count of one reaches zero in time.
                CountDownLatch latch = new CountDownLatch(1);
                AutoFocusResult result;
                AutoFocusCallback callback = new AutoFocusCallback(latch);
                try {
                    device.nativeCamera.autoFocus(callback);
                } catch (Exception e) {
                    StringBuilder message = new StringBuilder();
                    message.append("Failed to perform autofocus using device ");
                    message.append(device.description);
                    message.append(" e: ");
                    message.append(e.getMessage());
                    device.logger.log(message.toString());
                    result = new AutoFocusResult(false);
                    return result.focused ? AutoFocusStatus.FOCUSED : AutoFocusStatus.UNABLE_TO_FOCUS;
                }
                boolean focused = false;
                try {
                    // The result is focused only if the latch is released within three seconds and
                    // the callback reports success. On a timeout, the short-circuit skips reading
                    // callback.success and the result is false.
                    focused = latch.await(3L, TimeUnit.SECONDS) && callback.success;
                } catch (InterruptedException ie) {
                    // Restores the interrupt flag for callers. Focused stays false, so an
                    // interrupted wait reports UNABLE_TO_FOCUS.
                    Thread.currentThread().interrupt();
                }
                result = new AutoFocusResult(focused);
                return result.focused ? AutoFocusStatus.FOCUSED : AutoFocusStatus.UNABLE_TO_FOCUS;
            }
        }
    }
}
